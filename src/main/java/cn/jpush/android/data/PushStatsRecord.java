package cn.jpush.android.data;

// One row of the login statistics: how many logins under one stats key failed, and how fast they were answered
public final class PushStatsRecord {
	private final int failureCount;
	private final int totalCount;
	private final int fastCount;
	private final int mediumCount;
	private final int slowCount;
	private final int extraCount;

	PushStatsRecord(int failureCount, int totalCount, int fastCount, int mediumCount, int slowCount, int extraCount) {
		this.failureCount = failureCount;
		this.totalCount = totalCount;
		this.fastCount = fastCount;
		this.mediumCount = mediumCount;
		this.slowCount = slowCount;
		this.extraCount = extraCount;
	}

	public int getFailureCount() {
		return failureCount;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getFastCount() {
		return fastCount;
	}

	public int getMediumCount() {
		return mediumCount;
	}

	public int getSlowCount() {
		return slowCount;
	}

	public int getExtraCount() {
		return extraCount;
	}
}
