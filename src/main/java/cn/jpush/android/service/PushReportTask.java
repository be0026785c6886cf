package cn.jpush.android.service;

import android.content.Context;

import cn.jpush.android.PushConstants;
import cn.jpush.android.cell.CellScanner;
import cn.jpush.android.util.AppUtil;
import cn.jpush.android.util.JsonCache;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PushReportTask extends CellScanner
{
  final PushService service;

  // True when location, cached cells and located cells match what was last reported.
  private static boolean isDuplicate(JSONArray wifiResults, JSONArray cachedCells, String location)
  {
    if (StringUtil.isEmpty(location))
    {
      if (!StringUtil.isEmpty(PushService.lastReportedLocation))
        return false;
    }
    else if (!(location.equals(PushService.lastReportedLocation)))
      return false;
    if (StringUtil.isEmpty(PushService.lastReportedCells))
    {
      if ((cachedCells != null) && (cachedCells.length() != 0))
        return false;
    }
    else
    {
      if (cachedCells == null)
        return false;
      if (cachedCells.length() == 0)
        return false;
      if (!(PushService.lastReportedCells.equals(cachedCells.toString())))
        return false;
      Logger.debug();
    }
    if (!(StringUtil.isEmpty(PushService.lastReportedWifi)))
    {
      if (wifiResults == null)
        return false;
      if (wifiResults.length() == 0)
        return false;
      try
      {
        String alias = ((JSONObject) wifiResults.get(0)).optString(jsText[6]);
        return StringUtil.isEmpty(alias) || alias.equals(PushService.lastReportedWifi);
      }
      catch (Exception e)
      {
        return false;
      }
    }
    if ((wifiResults != null) && (wifiResults.length() != 0))
      return false;
    return true;
  }

  @Override
  public final void onScanResult()
  {
    try
    {
      if (!(PushService.pushAllowed))
        return;
      if (this.key.equals(jsText[5]))
      {
        if (PushConstants.reportEnabled)
        {
          JSONArray cachedCells = getCachedCells();
          JSONObject report = AppUtil.buildReportJson(jsText[0], cachedCells);
          if ((report != null) && (report.length() > 0))
          {
            JsonCache.saveObject(this.service.getApplicationContext(), report);
            new StringBuilder(jsText[7]).append(report).toString();
            Logger.debug();
          }
        }
      }
      else if (this.key.equals(jsText[12]))
      {
        if (PushConstants.reportEnabled)
        {
          JSONArray wifiResults = getWifiResults();
          JSONObject report = AppUtil.buildReportJson(jsText[10], wifiResults);
          if ((report != null) && (report.length() > 0))
          {
            JsonCache.saveObject(this.service.getApplicationContext(), report);
            new StringBuilder(jsText[3]).append(report.toString().getBytes().length).toString();
            Logger.debug();
            new StringBuilder(jsText[7]).append(report).toString();
            Logger.debug();
          }
        }
      }
      else if (this.key.equals(jsText[8]))
      {
        if (PushConstants.reportEnabled)
        {
          String location = getLocation();
          if ((location != null) && (!("".equals(location))))
          {
            try
            {
              JSONObject locationJson = new JSONObject(location);
              JSONArray locations = new JSONArray();
              locations.put(locationJson);
              JSONObject report = AppUtil.buildReportJson(jsText[13], locations);
              if ((report != null) && (report.length() > 0))
              {
                JsonCache.saveObject(this.service.getApplicationContext(), report);
                new StringBuilder(jsText[7]).append(report).toString();
                Logger.debug();
              }
            }
            catch (JSONException e)
            {
              e.getMessage();
              Logger.trimLogs();
            }
          }
        }
      }
      else if (this.key.equals(jsText[9]))
      {
        if (PushConstants.reportEnabled)
        {
          JSONArray wifiResults = getWifiResults();
          JSONArray cachedCells = getCachedCells();
          JSONArray locations = new JSONArray();
          String location = getLocation();
          if (isDuplicate(wifiResults, cachedCells, location))
            Logger.debug();
          else
          {
            if ((location != null) && (!("".equals(location))))
            {
              try
              {
                locations.put(new JSONObject(location));
              }
              catch (Exception e)
              {
                locations = null;
              }
            }
            JSONObject report = new JSONObject();
            try
            {
              report.put(jsText[11], jsText[1]);
              report.put(jsText[2], PushService.serverTime + Math.abs(System.currentTimeMillis() / 1000L - PushService.serverTimeReadAt));
              report.put(jsText[16], AppUtil.getNetworkTypeName(this.service.getApplicationContext()));
              report.put(jsText[14], AppUtil.getLocalIpAddress());
              if ((wifiResults != null) && (wifiResults.length() > 0))
              {
                report.put(jsText[4], wifiResults);
                PushService.lastReportedWifi = ((JSONObject) wifiResults.get(0)).optString(jsText[6]);
              }
              if ((cachedCells != null) && (cachedCells.length() > 0))
              {
                report.put(jsText[15], cachedCells);
                PushService.lastReportedCells = cachedCells.toString();
              }
              if ((locations != null) && (locations.length() > 0))
              {
                report.put(jsText[8], locations);
                PushService.lastReportedLocation = location;
              }
              JsonCache.saveObject(this.service.getApplicationContext(), report);
            }
            catch (JSONException e)
            {
              // a report that cannot be built is skipped
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      Logger.error();
      return;
    }
    finally
    {
      stop();
    }
  }

  PushReportTask(PushService service, Context context, String key, boolean singleScan, boolean allowWifiSwitch)
  {
    super(context, key, singleScan, allowWifiSwitch);
    this.service = service;
  }

  private static final String[] jsText;

  // Each entry is XOR-masked with a repeating five-value key.
  static {
	  String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
	  String[] decoded = new String[17];
	  for (int index = 0; index < encoded.length; index++) {
		  char[] chars = encoded[index].toCharArray();
		  int pos = 0;
		  while (pos < chars.length) {
			  int mask;
			  switch (pos % 5) {
			  case 0:mask = 59;break;
			  case 1:mask = 6;break;
			  case 2:mask = 109;break;
			  case 3:mask = 50;break;
			  default:mask = 12;break;
			  }
			  chars[pos] = (char) (chars[pos] ^ mask);
			  pos++;
		  }
		  decoded[index] = new String(chars).intern();
	  }
	  jsText = decoded;
  }
  
}
