/*
 * Repeatedly fires one of four randomly chosen web requests and appends each one's elapsed time,
 * URL and outcome as a tab-separated line to a log file on external storage. start() asks
 * getProtocol() for a request, which also stores it in the shared pro field, and starts it with a
 * new JsonResult. That callback writes the log line, then calls start() again. This makes an
 * endless chain in which only one request is in flight at a time, and writeLog reads the URL from
 * pro.
 */
package com.cyveren.yummydiary;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.CyverenWebAPI;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class TestInterfaceSpeed {
	Protocol pro=null;
	public TestInterfaceSpeed(Context context) {
		this.context=context;
	}
	Context context;
	private Protocol getProtocol(){
		// The unsigned shift drops the sign bit, so % 4 always yields 0–3; e.g. nextInt() = -1
		// gives 2147483647 % 4 = 3.
		int index = (random.nextInt() >>> 1) % 4;
		
		if(index==0){
			pro= WebAPI.getDiaryDetail(context, 680443, "37619");
		}else if(index==1){
			pro = WebAPI.getUserMessages(context, 0, 20);
		}else if(index==2){
			pro=WebAPI.getPopularDiaries(context, true,0,20,0);
		}else if(index==3){
			String ver = "";
			try {
				PackageInfo info = this.context.getPackageManager()
						.getPackageInfo(this.context.getPackageName(), 0);
				// Strips the dots from the version name, e.g. "1.2.3" becomes "123".
				ver = info.versionName.replace(".", "");
			} catch (PackageManager.NameNotFoundException e) {
				Logger.w(e);
			}
			
			String userId = UserInfo.getInstance(context).userid;
			// A missing user id is sent as "0".
			if(Tools.isEmptyString(userId)) {
				userId = "0";
			}
			pro=CyverenWebAPI.getLogin(context, "tester@mail.example",
							"YOUR_PASSWORD", userId, ver,
							Build.MODEL,
							Build.VERSION.SDK + ","
									+ Build.VERSION.RELEASE,
							Device.getInstance(context)
									.getTelephonyManager()
									.getDeviceId());
		}
		
		Logger.e("Test Started =====> index : "+index+" url: "+pro.getUrl());
		return pro;
	}
	
	public void start(){
		Protocol pro=getProtocol();
		pro.startTrans(new JsonResult());
		// Formats a fixed instant rather than the current time.
		String time=getTime1();
		Logger.e("Time: "+time);
	}
	
	/**
	 * 获取Time
	 */
	public static String getTime1() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒");
		Date date = new Date();
		long b = 1361937556000L;
		date.setTime(b);
		return sdf.format(date);
	}
	private class JsonResult extends Protocol.OnJsonProtocolResult {

		public JsonResult() {
			super(Bean.class);
		}
		/**
		 * Initialised when the callback is created, just before startTrans, so the logged duration
		 * covers the whole request.
		 */
		private long start=System.currentTimeMillis();
		@Override
		public void onResult(Bean bean) {
			writeLog(start,true,"");
			start();
		}

		@Override
		public void onException(Exception e) {
			// A WebAPIException is logged as a success with its message; any other exception is
			// logged as failed.
			if(!(e instanceof WebAPIException)){
				writeLog(start,false,e.getMessage());
			}else{
				writeLog(start,true,e.getMessage());
			}
			start();
		}
	}
	
	private void writeLog(long start,boolean success,String error){
		StringBuilder sb=new StringBuilder();
		sb.append(getTime()).append("\t");
		// Elapsed milliseconds since the callback was created.
		sb.append(System.currentTimeMillis()-start).append("\t");
		sb.append(pro.getUrl()).append("\t");
		sb.append(success?"success":"failed").append("\t");
		sb.append(error);
		try {
			FileWriter writer=new FileWriter(Environment.getExternalStorageDirectory()+"/request_log.txt",true);
			writer.write(sb.toString());
			writer.write("\r\n");
			writer.close();
		} catch (Exception e) {
			Logger.w(e);
		}
		
	}
	
	/**
	 * 获取Time（秒级时间戳）
	 */
	public static String getTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒");
		Date date = new Date();
		long b=date.getTime();
		
		// Keeps the first ten digits of the millisecond time, i.e. whole seconds while the value
		// has 13 digits; e.g. 1234567890123 gives "1234567890".
		return String.valueOf(b).substring(0,10)	;
	}
	
	private static class LogBean extends Bean{
		private static final long serialVersionUID = 2263965408941721471L;
		public String errorMessage;
		public long pastTime;
		public String url;
	}
	
	private Random random=new Random();
}
