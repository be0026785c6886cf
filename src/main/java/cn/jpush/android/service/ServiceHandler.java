package cn.jpush.android.service;

import android.os.Handler;
import android.os.Message;

import cn.jpush.android.api.TagAliasBean;
import cn.jpush.android.api.TagAliasCallback;
import cn.jpush.android.api.TagAliasCode;
import cn.jpush.android.util.Logger;

public final class ServiceHandler extends Handler {
    private static final String[] jsText;

    // Each entry is XOR-masked with a repeating five-value key.
    static {
        String[] encoded = { "", "", "", "" };
        String[] decoded = new String[4];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
					int mask;
					switch (pos % 5) {
					default:
						mask = 40;
						break;
					case 0:
						mask = 71;
						break;
					case 1:
						mask = 55;
						break;
					case 2:
						mask = 89;
						break;
					case 3:
						mask = 35;
						break;
					}
                chars[pos] = (char)(chars[pos] ^ mask);
                pos++;
            }
            decoded[index] = new String(chars).intern();
        }
        jsText = decoded;
    }

    final PushService service;

    ServiceHandler(PushService service)
    {
      this.service = service;
    }

    @Override
    public final void handleMessage(Message message)
    {
      super.handleMessage(message);
      switch (message.what)
      {
	      default:
	        new StringBuilder(jsText[2]).append(message.what).toString();
	        Logger.clearLogs();
	        return;
	      case 1001:
	        Logger.flushLogs();
	        this.service.stopConnection();
	        this.service.stopSelf();
	        this.service.notifyStateChanged(0, jsText[1]);
	        return;
	      case 1002:
	        if ((null != this.service.workerThread) && (this.service.workerThread.isAlive()))
	          this.service.startReportTask();
	        return;
	      case 1003:
	        this.service.stopSelf();
	        return;
	      case 1004:
	        this.service.setHeartbeat(true);
	        return;
	      case 1005:
	        this.service.setHeartbeat(false);
	        return;
	      case 1006:
	      {
	        int sequence;
	        try
	        {
	          sequence = (Integer)message.obj;
	        }
	        catch (Exception err)
	        {
	          sequence = 0;
	        }
	        if (sequence == 0) {
	      	  return;
	        }
	        TagAliasBean bean = ServiceInterface.getTagAliasBean(sequence);
	        if (bean != null) {
	      	  TagAliasCallback callback = bean.callback;
	      	  if (callback != null) {
	      		  callback.gotResult(TagAliasCode.TIMEOUT, bean.alias, bean.tags);
	      	  }
	        }
	        ServiceInterface.removeTagAliasBean(sequence);
	        return;
	      }
	      case 1007:
	        Logger.trimLogs();
	        this.service.resendPending();
	        return;
	      case 1008:
	      {
	    	  int sequence;
	          try
	          {
	            sequence = (Integer)message.obj;
	          }
	          catch (Exception err)
	          {
	            sequence = 0;
	          }
	          if (this.service.isPending(sequence))
	          {
	        	  new StringBuilder(jsText[0]).append(sequence).append(jsText[3]).append(message.what).toString();
	        	Logger.trimLogs();
	            this.service.resendPending();
	          }
	          return;
	      }
      }
    }
  }
