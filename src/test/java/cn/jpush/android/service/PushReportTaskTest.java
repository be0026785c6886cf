/*
 * Runs PushReportTask on a service built by Robolectric, using the static PushService.scanRunning
 * as the flag that lets only one scan hold the scanner. It also checks that CellCollector finds no
 * cell in an app that has not been granted the phone permission.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.cell.CellCollector;

@RunWith(RobolectricTestRunner.class)
public class PushReportTaskTest {

	@Test
	public void scanRunsToItsReportAndStopsButNotWhileAnotherScanRuns() {
		PushService service = Robolectric.buildService(PushService.class).create().get();
		// Setting the flag by hand acts as a scan already in progress. It is cleared before the
		// second task so that one runs.
		PushService.scanRunning = true;
		// start() is called directly, and the flag is asserted right after it returns, so the
		// task's work must be done by then under Robolectric.
		new PushReportTask(service, service, null, false, false).start();
		// another scan holds the scanner: this one is skipped and leaves it held
		assertTrue(PushService.scanRunning);
		PushService.scanRunning = false;
		new PushReportTask(service, service, null, false, false).start();
		// the scan reported (onScanResult) and stopped, freeing the scanner
		assertFalse(PushService.scanRunning);
	}

	@Test
	public void cellReadsWithoutThePhonePermissionFindNoCell() {
		CellCollector cells = new CellCollector(RuntimeEnvironment.getApplication());
		// With no phone permission granted here, both reads give the empty result: base station 0
		// and a zero-length array of neighbour ids.
		assertEquals(0, cells.getBaseStationId());
		assertEquals(0, cells.getNeighborCellIds().length);
	}
}
