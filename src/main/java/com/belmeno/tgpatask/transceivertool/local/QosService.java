/*
 * Keeps a per-device registry of QoS grants keyed by IP, starts, checks and stops them through an
 * HTTPS backend, and mirrors the registry to a JSON file in the app's external files directory.
 * startQosApp checks the config and network type on the calling thread, then runs a worker thread.
 * The worker may ping the target, posts a strategy request to enq/startQos, records the returned
 * IP-to-correlationId map through addQosInfo, and may start a PingMonitor. Every outcome is pushed
 * as a localTaskApi JSON through signalPipeCallback and reported through ReportBase. stopQosApp
 * and cancelQosAll call enq/stopQos for each recorded IP and stop the monitors, while
 * clearHistoryQos reads the file back to cancel grants that are still running from an earlier run.
 * Caller threads and worker threads share the maps, but only cancelQosAll and the ping-monitor
 * setup lock on the instance.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.json.QosStrategyReq;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.DateUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance reached through getInstance. startQosApp and stopQosApp call back into
 * that same instance from their worker threads.
 */
public class QosService {

	/**
	 * Sets up the token, the tag and the three maps. nonce and mdatetime stay null until
	 * refreshSecurityToken succeeds for the first time.
	 */
	public QosService() {
		securityToken = "";
		qosEventIdMap = new HashMap<String, String>();
		qosEventTag = "";
		ipQoSInfoMap = new HashMap<String, JSONObject>();
		ipPingMonitorInfoMap = new HashMap<String, PingMonitor>();
	}

	/**
	 * Holder class. INSTANCE is built on the first getInstance call, and JVM class initialisation
	 * makes that single construction safe across threads.
	 */
	private static class QosServiceInstance {
		private static final QosService INSTANCE = new QosService();
	}

	public static QosService getInstance() {
		return QosServiceInstance.INSTANCE;
	}

	/**
	 * Starts as the empty string and is replaced only by a successful refreshSecurityToken, which
	 * also sets nonce and mdatetime in the same step.
	 */
	private String securityToken;
	private String nonce;
	private String mdatetime;

	/**
	 * Maps an IP to the uuid from a successful enq/startQos reply. cancelQosAll and
	 * clearHistoryQos reset it by replacing the map, not by clearing it.
	 */
	private HashMap<String, String> qosEventIdMap;

	private String qosEventTag;

	/**
	 * Registry of grants: IP to a JSONObject holding correlationId, qosType and endTimeStamp in
	 * epoch seconds. rsyncQosRecord writes this map to the record file, and isQosByIp and
	 * isQosByDevice read it.
	 */
	private HashMap<String, JSONObject> ipQoSInfoMap;

	/**
	 * Holds at most one PingMonitor per IP. startQosApp stops the old monitor and replaces it
	 * while holding the instance lock.
	 */
	private HashMap<String, PingMonitor> ipPingMonitorInfoMap;

	/**
	 * 
	 * 停止所有QOS记录
	 * 
	 */
	public synchronized void cancelQosAll() {
		// The tag and the event ids are reset even when nothing is recorded. The early-return path
		// still calls rsyncQosRecord, so the file ends up with an empty record list.
		qosEventTag = "";
		qosEventIdMap = new HashMap<String, String>();
		if (ipQoSInfoMap.size() <= 0 && ipPingMonitorInfoMap.size() <= 0) {
			rsyncQosRecord();
			return;
		}
		JSONObject cancelQoSResultObj = new JSONObject();
		for (Map.Entry<String, JSONObject> entry : ipQoSInfoMap.entrySet()) {
			JSONObject ipCancelQoSObj = entry.getValue();
			try {
				// Each per-IP result is the server's code as a string, or "-2" when there is no
				// response or the call throws. "-3" marks an entry whose stored JSON lacks
				// correlationId or qosType.
				String result = cancelQosByCorrelationId(ipCancelQoSObj.getString("correlationId"),
						ipCancelQoSObj.getString("qosType"));
				cancelQoSResultObj.put(entry.getKey(), result);
			} catch (JSONException e) {
				e.printStackTrace();
				try {
					cancelQoSResultObj.put(entry.getKey(), "-3");
				} catch (JSONException e1) {
					e1.printStackTrace();
					LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
				}
			}
		}
		// Monitors are stopped before the map is cleared, so no running PingMonitor is left
		// without a reference in the map.
		for (String ip : ipPingMonitorInfoMap.keySet()) {
			if (ipPingMonitorInfoMap.get(ip) != null) {
				ipPingMonitorInfoMap.get(ip).stopMonitor();
			}
		}
		LogUtil.i(ConfigConsts.LOG_TAG, "cancelQoSResult:" + cancelQoSResultObj.toString());
		// Both maps are cleared only after every cancel call has run, whatever its result. The
		// file is then rewritten to match the empty registry.
		ipQoSInfoMap.clear();
		ipPingMonitorInfoMap.clear();
		rsyncQosRecord();
	}

	/**
	 * 
	 * 清除Qos残留任务
	 * 
	 */
	public void clearHistoryQos() {
		// 检查文件是否存在
		
		String path = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), ConfigConsts.QOSLOCALFILE);
		// Without the file this does nothing. This method never reads or changes ipQoSInfoMap; it
		// works only from the stored records.
		if (FileUtil.checkFileExsits(path)) {
			LogUtil.i(ConfigConsts.LOG_TAG, "try to init qos record by file");
			try {
				String content = FileUtil.getStringFromFile(path);
				JSONObject contObj = new JSONObject(content);
				JSONArray jsonArray = contObj.getJSONObject("qos").getJSONArray("record");
				// Epoch seconds, the same unit addQosInfo stores. That lets endTimeStamp be
				// compared directly.
				long currentTimestamp = System.currentTimeMillis() / 1000;
				for (int i = 0; i < jsonArray.length(); i++) {
					// This read sits outside the inner try. A record without endTimeStamp throws
					// into the outer catch, which ends the loop for the records after it, but the
					// finally block still runs.
					long endTimestamp = jsonArray.getJSONObject(i).getLong("endTimeStamp");
					try {
						String correlationId = jsonArray.getJSONObject(i).getString("correlationId");
						String qosType = jsonArray.getJSONObject(i).getString("qosType");
						// Grants whose stored end time has passed, or that have an empty
						// correlationId or qosType, are skipped. Only records still within their
						// window get a stopQos call.
						if (endTimestamp <= currentTimestamp) {
							continue;
						}
						if (correlationId.equals("")) {
							continue;
						}
						if (qosType.equals("")) {
							continue;
						}
						String ipDesc = "ip:" + jsonArray.getJSONObject(i).getString("ip");
						String cancelResult = cancelQosByCorrelationId(correlationId, qosType);
						LogUtil.i(ConfigConsts.LOG_TAG, String.format("[qos delete]%s %s %s",
								ipDesc, correlationId, cancelResult));
					} catch (Exception e) {
						// This catch reads "ip" again. If that field is missing too, the exception
						// goes to the outer catch and the remaining records are not processed.
						LogUtil.e(ConfigConsts.LOG_TAG,
								"ip:" + jsonArray.getJSONObject(i).getString("ip") + ",error:" + e.toString());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
			} finally {
				try {
					// The file is overwritten with "{}" whether or not the loop finished, so each
					// leftover record is attempted at most once. "{}" has no "qos" key, so a later
					// call throws inside the try and lands here again.
					FileUtil.saveFile(path, "{}");
					qosEventIdMap = new HashMap<String, String>();
					qosEventTag = "";
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
				}
			}
		}
	}

	/**
	 * 
	 * 清除指定ip的Qos信息
	 * 
	 */
	public void clearQosByIp(String ip) {
		// An IP with no entry is a no-op, and the file is not rewritten.
		if (ipQoSInfoMap.containsKey(ip)) {
			try {
				// stopQos is sent only when enq/queryQos reports "success" for this correlationId.
				// Any other reply, or a failed query, skips the cancel.
				if (queryQosByCorrelationId(ipQoSInfoMap.get(ip).getString("correlationId"),
						ipQoSInfoMap.get(ip).getString("qosType"))) {
					cancelQosByCorrelationId(ipQoSInfoMap.get(ip).getString("correlationId"),
							ipQoSInfoMap.get(ip).getString("qosType"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				LogUtil.e(ConfigConsts.LOG_TAG, String.format("clear ip history error:%s",e.toString()));
			}
			// The local entry is dropped even if the query or cancel failed or threw, and the file
			// is then synced.
			ipQoSInfoMap.remove(ip);
			rsyncQosRecord();
		}
	}

	/**
	 * 
	 * 添加ip的Qos记录,不做累加,接口返回纳入qos的ip
	 * 
	 * @param ipCorIdMap //ip与correlationId的映射
	 * @param duration //qos持续/监测时间
	 * 
	 */
	public ArrayList<String> addQosInfo(HashMap<String, String> ipCorIdMap, int duration) {
		// Returns null on bad input. duration is in seconds and must be between 1 and 3600, so 0
		// or 3601 are rejected before any entry is written.
		if (ipCorIdMap == null || ipCorIdMap.size() < 1 || duration < 1 || duration > 3600) {
			LogUtil.e(ConfigConsts.LOG_TAG, "check param failed");
			return null;
		}

		ArrayList<String> qosResult = new ArrayList<String>();
		for (String ip : ipCorIdMap.keySet()) {
			// The stored end is 30 seconds before the granted duration runs out. For example,
			// now=1000 and duration=600 give 1570. With duration=10 the end is now-20, so
			// isQosByIp reports false at once.
			long endTimestamp = System.currentTimeMillis() / 1000 + duration - 30;
			JSONObject qosInfo = new JSONObject();
			try {
				qosInfo.put("correlationId", ipCorIdMap.get(ip));
				// qosType comes from the current control config, not from the server reply. Later
				// query and cancel calls use this stored value.
				qosInfo.put("qosType", TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType());
				qosInfo.put("endTimeStamp", endTimestamp);
				// put replaces any existing entry for the same IP instead of adding to it. Every
				// IP whose put succeeds is returned.
				ipQoSInfoMap.put(ip, qosInfo);
				qosResult.add(ip);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The file is written once, after all IPs have been added.
		rsyncQosRecord();
		return qosResult;
	}

	/**
	 * 
	 * enqapi qos撤销接口
	 * 
	 * @scope private
	 * 
	 * 
	 */
	private String cancelQosByCorrelationId(String correlationId, String qosType) {
		// Wraps a single id in a list so that both cancel paths build the same request body.
		ArrayList<String> correlationIdArrayList = new ArrayList<String>();
		correlationIdArrayList.add(correlationId);
		return cancelQosByCorrelationId(correlationIdArrayList, qosType);
	}

	/**
	 * 
	 * enqapi qos查询接口
	 * 
	 * @scope private
	 * 
	 * 
	 */
	private boolean queryQosByCorrelationId(String correlationId, String qosType) {
		// Returns true only when the reply parses, code is 0, and data[correlationId] equals
		// "success". A missing field throws into the catch and gives false.
		ArrayList<String> correlationIdArrayList = new ArrayList<String>();
		correlationIdArrayList.add(correlationId);
		// The base host comes from the base config. The request uses 10 s connect and read
		// timeouts, the same as the other enq calls.
		String url = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(),
				"enq/queryQos");
		HttpUtil httpUtil = new HttpUtil();
		httpUtil.setmConnectTimeout(10000);
		httpUtil.setmReadTimeout(10000);
		JSONObject body = new JSONObject();
		try {
			JSONArray instanceArray = new JSONArray();
			for (String corid : correlationIdArrayList) {
				instanceArray.put(corid);
			}
			body.put("instanceId", instanceArray);
			body.put("qosType", qosType);
			String response = httpUtil.post(url, body.toString());
			// A null response is treated as "not active", so callers skip the cancel.
			if (response == null) {
				return false;
			}
			JSONObject responseObj = new JSONObject(response);
			if (responseObj.getInt("code") == 0) {
				if (responseObj.getJSONObject("data").getString(correlationId).equals("success")) {
					return true;
				} else {
					return false;
				}

			} else {
				return false;
			}
		} catch (Exception e) {
			String errorMsg = String.format("correlationId=[%s]拆除异常, message=[%s]", correlationIdArrayList.toString(),
					e.toString());
			LogUtil.e(ConfigConsts.LOG_TAG, errorMsg);
			return false;
		}
	}

	/**
	 * 
	 * enqapi qos撤销接口
	 * 
	 * @scope private
	 * 
	 * 
	 */
	private String cancelQosByCorrelationId(ArrayList<String> correlationIdArrayList, String qosType) {
		// Sends every id in one request together with one qosType. The returned string is used
		// only for logging and for the cancelQosAll summary.
		String url = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(),
				"enq/stopQos");
		HttpUtil httpUtil = new HttpUtil();
		httpUtil.setmConnectTimeout(10000);
		httpUtil.setmReadTimeout(10000);
		JSONObject body = new JSONObject();
		try {
			JSONArray instanceArray = new JSONArray();
			for (String corid : correlationIdArrayList) {
				instanceArray.put(corid);
			}
			body.put("instanceId", instanceArray);
			body.put("qosType", qosType);
			String response = httpUtil.post(url, body.toString());
			if (response == null) {
				// "-2" is also returned when the body fails to parse or has no "code", so callers
				// cannot tell a network failure from a bad reply.
				return "-2";
			} else {
				return String.valueOf(new JSONObject(response).getInt("code"));
			}
		} catch (Exception e) {
			String errorMsg = String.format("correlationId=[%s]拆除异常, message=[%s]", correlationIdArrayList.toString(),
					e.toString());
			LogUtil.e(ConfigConsts.LOG_TAG, errorMsg);
			return "-2";
		}
	}

	/**
	 * 
	 * 将当前的qos记录同步到本地文件
	 * 
	 * @scope private
	 * 
	 * 
	 */
	private void rsyncQosRecord() {
		// The file is rewritten whole each time in the form
		// {"qos":{"record":[{ip,correlationId,qosType,endTimeStamp},...]}}, the same layout
		// clearHistoryQos reads.
		String path = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), ConfigConsts.QOSLOCALFILE);
		FileUtil.createFile(path);
		// 检查文件是否存在
		if (!FileUtil.checkFileExsits(path)) {
			FileUtil.createFile(path);
		}
		try {
			LogUtil.i(ConfigConsts.LOG_TAG, "try to init qos record by file");
			JSONObject rootobj = new JSONObject();
			JSONObject recordobj = new JSONObject();
			JSONArray ipRecordArray = new JSONArray();
			for (String ip : ipQoSInfoMap.keySet()) {
				JSONObject ipRecordObj = new JSONObject();
				ipRecordObj.put("ip", ip);
				ipRecordObj.put("correlationId", ipQoSInfoMap.get(ip).getString("correlationId"));
				ipRecordObj.put("qosType", ipQoSInfoMap.get(ip).getString("qosType"));
				// endTimeStamp is read here with getString, and clearHistoryQos reads it back with
				// getLong, which in org.json also accepts a numeric string.
				ipRecordObj.put("endTimeStamp", ipQoSInfoMap.get(ip).getString("endTimeStamp"));
				ipRecordArray.put(ipRecordObj);
			}
			recordobj.put("record", ipRecordArray);
			rootobj.put("qos", recordobj);
			String content = rootobj.toString();
			FileUtil.saveFile(path, content);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
		}
	}

	/**
	 * Checks expiry only and never removes an entry. An expired grant stays in the map, returns
	 * false here, and is still sent to stopQos by cancelQosAll.
	 */
	public boolean isQosByIp(String ip) {
		if (ipQoSInfoMap.containsKey(ip)) {
			try {
				// Converts seconds to milliseconds before comparing with currentTimeMillis. An end
				// of 1570 becomes 1,570,000 ms, and the grant counts as active while the current
				// time is below that.
				long endtime = ipQoSInfoMap.get(ip).getLong("endTimeStamp") * 1000;
				if (System.currentTimeMillis() < endtime) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Returns true as soon as any entry is unexpired. HashMap order is unspecified, and the scan
	 * stops with false at the first entry whose endTimeStamp fails to parse.
	 */
	public boolean isQosByDevice() {
		for (String ip : ipQoSInfoMap.keySet()) {
			try {
				long endtime = ipQoSInfoMap.get(ip).getLong("endTimeStamp") * 1000;
				if (System.currentTimeMillis() < endtime) {
					return true;
				}
			} catch (Exception e) {
				LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
				break;
			}
		}
		return false;
	}

	/**
	 * 
	 * 刷新token
	 * 
	 */
	public boolean refreshSecurityToken() {
		// A qosApiMonitor event carrying the elapsed time is reported on both the null and
		// non-null paths. respCode "200" means only that a body came back, not an actual HTTP
		// status.
		HashMap<String,String> eventMap = new HashMap<String,String>();
		eventMap.put("function", "qos189gettoken");
		eventMap.put("method", "GET");
		long startTimeMillis = System.currentTimeMillis();
		String tokenSource = TransceiverManager.getInstance().getControlConfig().getQosConfig().getSecurityTokenUrl();
		HttpUtil httpUtil = new HttpUtil();
		// Shorter 3 s timeouts than the 10 s used for the enq calls. This call runs inline inside
		// startQosApp's worker for the qCloud and ctcc4G types.
		httpUtil.setmConnectTimeout(3000);
		httpUtil.setmReadTimeout(3000);
		String response = httpUtil.get(tokenSource);
		long costTime = System.currentTimeMillis() - startTimeMillis;
		eventMap.put("costTime", String.valueOf(costTime));
		if (response != null) {
			LogUtil.i(ConfigConsts.LOG_TAG, "response received");
			eventMap.put("respCode", "200");
			eventMap.put("respMsg", response);
			ReportBase.report("qosApiMonitor", eventMap);
			try {
				JSONObject securityTokenJsonObj = new JSONObject(response);
				if (securityTokenJsonObj.has("result")) {
					// The token, a fresh nonce and mdatetime are set together only when the body
					// has "result". The nonce is a random UUID without dashes and upper-cased, so
					// 32 hex characters.
					securityToken = securityTokenJsonObj.getString("result");
					nonce = UUID.randomUUID().toString().replace("-", "").toUpperCase();
					mdatetime = DateUtil.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss'Z'");
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
				return false;
			}
		} else {
			LogUtil.e(ConfigConsts.LOG_TAG, "response is null");
			eventMap.put("respCode", "");
			eventMap.put("respMsg", "");
			ReportBase.report("qosApiMonitor", eventMap);
			return false;
		}

	}

	/**
	 * Rejections on the calling thread come back as error codes. SUCCESS means only that the
	 * worker was started, and the real result reaches the caller later through signalPipeCallback.
	 */
	public int startQosApp(final LocalTaskParam param) {
		// 判断加速host是否合规
		if (param.param.get("ip") == null || param.param.get("ip").length() < 4) {
			LogUtil.e(ConfigConsts.LOG_TAG, "startQosApp invalid host");
			return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
		}
		String ip = param.param.get("ip");
		String duration = "";
		if (param.param.containsKey("duration")) {
			duration = param.param.get("duration");
		}
		// duration is reassigned above and so is not effectively final. The anonymous Runnable can
		// capture only this copy.
		String finalDuration = duration;
		// 判断是否有加速权限
		if (TransceiverManager.getInstance().getControlConfig().getQosAvailable() == false) {
			LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp qosService功能无法开启，qos云控未开启");
			return ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
		}
		if (TransceiverManager.getInstance().getControlConfig().getQosConfig() == null) {
			LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp qosService功能无法开启，qos配置获取失败");
			return ErrorCode.ERROR_CONFIG_PARAM_INVALID.getKey();
		}
		if (TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType().equals("")) {
			LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp qosService功能无法开启，qosType为空");
			return ErrorCode.ERROR_CONFIG_PARAM_INVALID.getKey();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String errorCode = ErrorCode.SUCCESS.getKeyStr();
				String errormsg = "";
				final HashMap<String, String> eventMap = new HashMap<String, String>();
				JSONObject localTaskDataObj = new JSONObject();
				JSONObject localTaskObj = new JSONObject();
				// The inner try handles failures of the flow itself. This outer one only catches
				// JSONException thrown while building the notification inside those handlers.
				try {
					try {
						// The defaults describe the state before this request. The grant fields
						// are filled in only after the server reply is recorded.
						localTaskDataObj.put("qosState", QosService.getInstance().isQosByDevice());
						localTaskDataObj.put("qosStartUnixTimestamp", 0);
						localTaskDataObj.put("qosDuration", "");
						localTaskDataObj.put("qosTag", "");
						localTaskDataObj.put("qosUuid", "");
						// Refreshed first so that netaccesstype reflects the current link. A null
						// value throws and falls into the generic catch as
						// ERROR_PARAM_TASK_INVALID.
						TransceiverManager.getInstance().refreshNetworkInfo();
						if (TransceiverManager.getInstance().netaccesstype.equals("4G")
								|| TransceiverManager.getInstance().netaccesstype.equals("5G")) {
							String qosType = TransceiverManager.getInstance().getControlConfig().getQosConfig()
									.getQosType();
							// qCloud refreshes the token but ignores the result, cmcc4G only logs,
							// and ctcc4G needs a token. Any other type ends the task with
							// ERROR_NETENV_UNSUPPORT.
							switch (qosType) {
								case "qCloud":
									// 预加载token
									QosService.getInstance().refreshSecurityToken();
									break;
								case "cmcc4G":
									LogUtil.i(ConfigConsts.LOG_TAG, new StringBuilder().append("startQosApp qosService功能开启，qosType:[")
											.append(qosType).append("]").toString());
									break;
								case "ctcc4G":
									if (QosService.getInstance().refreshSecurityToken()) {
										LogUtil.i(ConfigConsts.LOG_TAG,
												new StringBuilder().append("qosService功能开启，qosType:[").append(qosType)
														.append("], 当前正在使用电信4G网络").toString());
									} else {
										// The token failure is reported as ERROR_NETENV_UNSUPPORT,
										// followed by the same notify-and-report block used by
										// every failure branch.
										errormsg = "startQosApp qosService功能无法开启，当前没有使用电信4G网络，获取token失败";
										errorCode = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
										eventMap.put("eventcode", errorCode);
										LogUtil.i(ConfigConsts.LOG_TAG, errormsg);
										localTaskObj.put("code", errorCode);
										localTaskObj.put("msg", errormsg);
										localTaskObj.put("param", LocalTaskParam.generateJsonStr(param));
										localTaskObj.put("data", localTaskDataObj);
										localTaskObj.put("cmd", param.cmd);
										JSONObject taskInfoObj = new JSONObject();
										taskInfoObj.put("localTaskApi", localTaskObj);
										if (TransceiverManager.getInstance().signalPipeCallback != null) {
											LogUtil.i(ConfigConsts.LOG_TAG,
													"startQosApp enter TransceiverManager.getInstance().signalPipeCallback is not null");
											TransceiverManager.getInstance().signalPipeCallback
													.notifySystemInfo(taskInfoObj.toString());
										} else {
											LogUtil.i(ConfigConsts.LOG_TAG,
													"startQosApp check TransceiverManager.getInstance().signalPipeCallback is null");
										}
										ReportBase.report("qosInfo", eventMap);
										return;
									}
									break;
								default:
									// 未知qosType，停止启动
									errormsg = new StringBuilder()
											.append("startQosApp qosService功能无法开启，qosType:[").append(qosType)
											.append("] is incorrect").toString();
									errorCode = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
									eventMap.put("eventcode", errorCode);
									LogUtil.i(ConfigConsts.LOG_TAG, errormsg);
									localTaskObj.put("code", errorCode);
									localTaskObj.put("msg", errormsg);
									localTaskObj.put("param", LocalTaskParam.generateJsonStr(param));
									localTaskObj.put("data", localTaskDataObj);
									localTaskObj.put("cmd", param.cmd);
									JSONObject taskInfoObj = new JSONObject();
									taskInfoObj.put("localTaskApi", localTaskObj);
									if (TransceiverManager.getInstance().signalPipeCallback != null) {
										LogUtil.i(ConfigConsts.LOG_TAG,
												"startQosApp enter TransceiverManager.getInstance().signalPipeCallback is not null");
										TransceiverManager.getInstance().signalPipeCallback
												.notifySystemInfo(taskInfoObj.toString());
									} else {
										LogUtil.i(ConfigConsts.LOG_TAG,
												"startQosApp check TransceiverManager.getInstance().signalPipeCallback is null");
									}
									ReportBase.report("qosInfo", eventMap);
									return;
							}
						} else {
							// 没有使用4G、5G网络，停止启动
							errormsg = "startQosApp qosService功能无法开启，当前没有使用4G或者5G网络";
							errorCode = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
							eventMap.put("eventcode", errorCode);
							LogUtil.i(ConfigConsts.LOG_TAG, errormsg);
							localTaskObj.put("code", errorCode);
							localTaskObj.put("msg", errormsg);
							localTaskObj.put("param", LocalTaskParam.generateJsonStr(param));
							localTaskObj.put("data", localTaskDataObj);
							localTaskObj.put("cmd", param.cmd);
							JSONObject taskInfoObj = new JSONObject();
							taskInfoObj.put("localTaskApi", localTaskObj);
							if (TransceiverManager.getInstance().signalPipeCallback != null) {
								LogUtil.i(ConfigConsts.LOG_TAG,
										"startQosApp enter TransceiverManager.getInstance().signalPipeCallback is not null");
								TransceiverManager.getInstance().signalPipeCallback
										.notifySystemInfo(taskInfoObj.toString());
							} else {
								LogUtil.i(ConfigConsts.LOG_TAG,
										"startQosApp check TransceiverManager.getInstance().signalPipeCallback is null");
							}
							ReportBase.report("qosInfo", eventMap);
							return;
						}
						// An earlier grant for the same IP is checked and cancelled before the new
						// request, and its local entry is then removed whatever the outcome.
						boolean inqosip = ipQoSInfoMap.containsKey(ip);
						if (inqosip == true) {
							// 已添加，需要更新
							try {
								if (queryQosByCorrelationId(ipQoSInfoMap.get(ip).getString("correlationId"),
										ipQoSInfoMap.get(ip).getString("qosType"))) {
									cancelQosByCorrelationId(ipQoSInfoMap.get(ip).getString("correlationId"),
											ipQoSInfoMap.get(ip).getString("qosType"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								LogUtil.e(ConfigConsts.LOG_TAG, String.format("startQosApp clear ip history error:%s", e.toString()));
							}
							ipQoSInfoMap.remove(ip);
							rsyncQosRecord();

						}
						// The pre-request ping runs only when detection is on and both settings
						// are positive.
						boolean detect = TransceiverManager.getInstance().getControlConfig().getQosConfig().isDetect();
						ArrayList<String> netData = new ArrayList<String>();
						if (detect == true
								&& TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq() > 0
								&& TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() > 0) {
							try {
								// Integer division: detectDuration 10000 and detectFreq 1000 give
								// 10 pings. A duration below the frequency gives 0, and no ping is
								// sent.
								int pingCount = TransceiverManager.getInstance().getControlConfig().getQosConfig()
										.getDetectDuration() / TransceiverManager.getInstance().getControlConfig()
												.getQosConfig().getDetectFreq();
								if (pingCount > 0) {
									// ping
									netData.add(NativeManager.getInstance().ping(ip, "123456789012345678".getBytes(),
											pingCount,
											TransceiverManager.getInstance().getControlConfig().getQosConfig()
													.getDetectFreq(),
											TransceiverManager.getInstance().getControlConfig().getQosConfig()
													.getDetectTimeout()));
								}
							} catch (Exception e) {
								e.printStackTrace();
								LogUtil.e(ConfigConsts.LOG_TAG,
										String.format("startQosApp prepare netData error:%s", e.toString()));
							}
						}
						// The strategy request covers only the requested IP, though the reply may
						// map more IPs.
						final ArrayList<String> qosHost = new ArrayList<String>();
						qosHost.add(ip);
						eventMap.put("netaccesstype", "");
						if (TransceiverManager.getInstance().netaccesstype != null) {
							eventMap.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
						}
						eventMap.put("ip", qosHost.toString());
						eventMap.put("netData", netData.toString());
						eventMap.put("dbm", "");
						eventMap.put("cid", "");
						// Carries the caller's duration string, which is "" when the param has no
						// "duration" key.
						ArrayList<String> duration = new ArrayList<String>();
						duration.add(finalDuration);
						QosStrategyReq qosStrategyReq = new QosStrategyReq(qosHost, netData, duration);
						HttpUtil httpUtil = new HttpUtil();
						httpUtil.setmConnectTimeout(10000);
						httpUtil.setmReadTimeout(10000);
						String host = TransceiverManager.getInstance().getBaseConfig().getHost();
						String url = String.format("https://%s/%s", host, "enq/startQos");
						String qosUuid = "";
						String qosTag = "";
						int qosDuration = 0;
						int monitorDuration = 0;
						int monitorFreq = 0;
						boolean isMonitorPing = false;
						HashMap<String, String> ipCorIdMap = new HashMap<String, String>();
						ArrayList<String> goodQosIp = new ArrayList<String>();
						String response = httpUtil.post(url, qosStrategyReq.generatePostParam());
						if (response != null) {
							errormsg = "";
							LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp enq qos server response is " + response);
							JSONObject responseObj = null;
							try {
								responseObj = new JSONObject(response);
								// A missing code or a nonzero code means no QoS was granted; the
								// JSONException takes the invalid-response path below.
								if (responseObj.has("code")) {
									if (responseObj.getInt("code") == 0) {
										// A code of 0 without "data" leaves qosDuration at 0 and
										// ipCorIdMap empty. Nothing is then recorded, yet the task
										// still reports success.
										if (responseObj.has("data")) {
											qosUuid = responseObj.getJSONObject("data").getString("uuid");
											qosTag = responseObj.getJSONObject("data").getString("tag");
											monitorDuration = responseObj.getJSONObject("data").getInt("monitorDuration");
											qosDuration = responseObj.getJSONObject("data").getInt("qosDuration");
											monitorFreq = responseObj.getJSONObject("data").getInt("monitorFreq");
											isMonitorPing = responseObj.getJSONObject("data")
													.getBoolean("isOpenPingMonitor");
											// Out-of-range values are replaced, not rejected.
											// qosDuration 0 or 7200 becomes 3600, monitorDuration
											// likewise, and monitorFreq 3 or 2500 becomes 1000.
											if (qosDuration > 3600 || qosDuration < 1) {
												qosDuration = 3600;
											}
											if (monitorDuration > 3600 || monitorDuration < 1) {
												monitorDuration = 3600;
											}
											if (monitorFreq > 2000 || monitorFreq < 5) {
												monitorFreq = 1000;
											}
											// referIp entries that are not IPv4 are dropped. This
											// list is only reported and does not affect what is
											// recorded.
											JSONArray referIpsArray = responseObj.getJSONObject("data").getJSONArray("referIp");
											for (int i = 0; i < referIpsArray.length(); i++) {
												String iptmp = referIpsArray.getString(i);
												if (NetUtil.isIPv4(iptmp)) {
													goodQosIp.add(iptmp);
												}
											}
											// A key whose value cannot be read as a string is
											// logged and skipped, so the other IPs are still
											// recorded.
											JSONObject ipCorIdMapObj = responseObj.getJSONObject("data").getJSONObject("qosIpInstanceIdMap");
											Iterator<String> iterator = ipCorIdMapObj.keys();
											while (iterator.hasNext()) {
												String key = iterator.next();
												try {
													ipCorIdMap.put(key, ipCorIdMapObj.getString(key));
												} catch (JSONException e) {
													LogUtil.e(ConfigConsts.LOG_TAG, String.format("startQosApp parse qosIpInstanceMap failed:%s", e.toString()));
												}
											}
										}
									} else {
										throw new JSONException("qos server code " + responseObj.getInt("code"));
									}
								} else {
									throw new JSONException("qos server response has no code");
								}
							} catch (JSONException e) {
								e.printStackTrace();
								errorCode = ErrorCode.ERROR_HTTP_RESP_INVALID.getKeyStr();
								errormsg = String.format("startQosApp parse qos server response failed:%s", e.toString());
								eventMap.put("eventcode", errorCode);
								LogUtil.i(ConfigConsts.LOG_TAG, errormsg);
								localTaskObj.put("code", errorCode);
								localTaskObj.put("msg", errormsg);
								localTaskObj.put("param", LocalTaskParam.generateJsonStr(param));
								localTaskObj.put("data", localTaskDataObj);
								localTaskObj.put("cmd", param.cmd);
								JSONObject taskInfoObj = new JSONObject();
								taskInfoObj.put("localTaskApi", localTaskObj);
								if (TransceiverManager.getInstance().signalPipeCallback != null) {
									LogUtil.i(ConfigConsts.LOG_TAG,
											"startQosApp enter TransceiverManager.getInstance().signalPipeCallback is not null");
									TransceiverManager.getInstance().signalPipeCallback
											.notifySystemInfo(taskInfoObj.toString());
								} else {
									LogUtil.i(ConfigConsts.LOG_TAG,
											"startQosApp check TransceiverManager.getInstance().signalPipeCallback is null");
								}
								ReportBase.report("qosInfo", eventMap);
								return;
							}
							// Stores the reply's uuid under the requested IP. The tag is a single
							// value that each successful start overwrites.
							eventMap.put("qosUuid", qosUuid);
							QosService.getInstance().setQosEventId(ip, qosUuid);
							QosService.getInstance().setQosEventTag(qosTag);
							eventMap.put("qosIp", ipCorIdMap.keySet().toString());
							eventMap.put("qosDuration", String.valueOf(qosDuration));
							eventMap.put("qosReferIp", goodQosIp.toString());
							eventMap.put("qosTag", qosTag);
							try {
								localTaskDataObj.put("qosTag", qosTag);
								localTaskDataObj.put("qosUuid", qosUuid);
								// Because qosDuration was clamped to 1..3600 above, addQosInfo's
								// range check passes here. Every IP the server mapped is recorded,
								// not only the requested one.
								if (ipCorIdMap.size() > 0 && qosDuration > 0) {
									ArrayList<String> qosIps = QosService.getInstance().addQosInfo(ipCorIdMap, qosDuration);
									if (qosIps != null) {
										eventMap.put("qosRes", qosIps.toString());
									}
									if (qosIps == null || qosIps.size() < 1) {
										LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp none ip has been qos");
									} else {
										// Recomputed after recording so that the notification
										// shows the new grant.
										localTaskDataObj.put("qosState", QosService.getInstance().isQosByDevice());
										localTaskDataObj.put("qosStartUnixTimestamp", (System.currentTimeMillis() / 1000));
										localTaskDataObj.put("qosDuration", qosDuration);
										if (qosIps.size() == 1) {
											if (qosIps.get(0).compareToIgnoreCase(ip) == 0) {
												LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp qosed ip has been monitored");
											}
										}
									}
								}
								// The monitor is set up on its own thread. It locks the same
								// instance monitor as cancelQosAll, so a teardown cannot
								// interleave with replacing the monitor.
								if (isMonitorPing) {
									final int finalMonitorDuration = monitorDuration;
									final int finalMonitorFreq = monitorFreq;
									new Thread(new Runnable() {
										@Override
										public void run() {
											try {
												synchronized (QosService.this) {
													if (ipPingMonitorInfoMap.containsKey(ip)) {
														if (ipPingMonitorInfoMap.get(ip) != null) {
															ipPingMonitorInfoMap.get(ip).stopMonitor();
															LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp ip:" + ip + ",stop old pingMonitor");
														}
													}
													PingMonitor pingMonitor = new PingMonitor();
													// Only the requested IP is monitored, with the
													// clamped duration and frequency from the reply.
													pingMonitor.startMonitor(ip, finalMonitorDuration, finalMonitorFreq, "", null);
													ipPingMonitorInfoMap.put(ip, pingMonitor);
													LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp ip:" + ip + ",create new pingMonitor");
												}
											} catch (Exception e) {
												LogUtil.e(ConfigConsts.LOG_TAG, "startQosApp ip:" + ip + ",start local pingMonitor error: " + e.toString());
											}
										}
									}).start();

								}
							} catch (Exception e) {
								e.printStackTrace();
								LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp " + e.toString());
							}

						} else {
							// A null response ends the task with ERROR_HTTP_RESP_NULL and leaves
							// the registry as it was after any earlier entry was cleared.
							errormsg = "startQosApp enq qos server response is null";
							errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKeyStr();
							eventMap.put("eventcode", errorCode);
							LogUtil.e(ConfigConsts.LOG_TAG, errormsg);
							localTaskObj.put("code", errorCode);
							localTaskObj.put("msg", errormsg);
							localTaskObj.put("param", LocalTaskParam.generateJsonStr(param));
							localTaskObj.put("data", localTaskDataObj);
							localTaskObj.put("cmd", param.cmd);
							JSONObject taskInfoObj = new JSONObject();
							taskInfoObj.put("localTaskApi", localTaskObj);
							if (TransceiverManager.getInstance().signalPipeCallback != null) {
								LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp enter TransceiverManager.getInstance().signalPipeCallback is not null");
								
								TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(taskInfoObj.toString());
							} else {
								LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp check TransceiverManager.getInstance().signalPipeCallback is null");
							}
							ReportBase.report("qosInfo", eventMap);
							return;
						}

					} catch (Exception e) {
						// Any other failure, such as a null netaccesstype or config, is reported
						// as ERROR_PARAM_TASK_INVALID.
						errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKeyStr();
						errormsg = String.format("startQosApp start qos error:%s", e.toString());
						eventMap.put("eventcode", errorCode);
						LogUtil.i(ConfigConsts.LOG_TAG, errormsg);
						localTaskObj.put("code", errorCode);
						localTaskObj.put("msg", errormsg);
						localTaskObj.put("param", LocalTaskParam.generateJsonStr(param));
						localTaskObj.put("data", localTaskDataObj);
						localTaskObj.put("cmd", param.cmd);
						JSONObject taskInfoObj = new JSONObject();
						taskInfoObj.put("localTaskApi", localTaskObj);
						if (TransceiverManager.getInstance().signalPipeCallback != null) {
							LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp enter TransceiverManager.getInstance().signalPipeCallback is not null");
							TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(taskInfoObj.toString());
						} else {
							LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp check TransceiverManager.getInstance().signalPipeCallback is null");
						}
						ReportBase.report("qosInfo", eventMap);
						return;
					}
					// 成功
					errorCode = ErrorCode.SUCCESS.getKeyStr();
					errormsg = "startQosApp ok";
					eventMap.put("eventcode", errorCode);
					LogUtil.i(ConfigConsts.LOG_TAG, errormsg);
					localTaskObj.put("code", errorCode);
					localTaskObj.put("msg", errormsg);
					localTaskObj.put("param", LocalTaskParam.generateJsonStr(param));
					localTaskObj.put("data", localTaskDataObj);
					localTaskObj.put("cmd", param.cmd);
					JSONObject taskInfoObj = new JSONObject();
					taskInfoObj.put("localTaskApi", localTaskObj);
					if (TransceiverManager.getInstance().signalPipeCallback != null) {
						LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp enter TransceiverManager.getInstance().signalPipeCallback is not null");
						TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(taskInfoObj.toString());
					} else {
						LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp check TransceiverManager.getInstance().signalPipeCallback is null");
					}
					ReportBase.report("qosInfo", eventMap);
				} catch (JSONException e) {
					e.printStackTrace();
					LogUtil.i(ConfigConsts.LOG_TAG, String.format("startQosApp Exceptin:%s", e.toString()));
				}
			}
		}).start();
		return ErrorCode.SUCCESS.getKey();
	}

	/**
	 * The IP is checked, yet the worker calls cancelQosAll, which cancels every recorded IP and
	 * not only this one.
	 */
	public int stopQosApp(final LocalTaskParam param) {
		if (param.param.get("ip") == null || param.param.get("ip").length() < 4) {
			LogUtil.e(ConfigConsts.LOG_TAG, "invalid host");
			return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
		}
		if (TransceiverManager.getInstance().getControlConfig().getQosAvailable() == false) {
			LogUtil.i(ConfigConsts.LOG_TAG, "qosService功能无法开启，qos云控未开启");
			return ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs first so that the isQosByDevice read below sees the already-cleared
				// registry and reports false.
				QosService.getInstance().cancelQosAll();
				try {
					if (TransceiverManager.getInstance().signalPipeCallback != null) {
						JSONObject localTaskDataObj = new JSONObject();
						JSONObject localTaskObj = new JSONObject();
						// Here localTaskObj carries the data fields and localTaskDataObj the
						// envelope, the reverse of the names in startQosApp.
						localTaskObj.put("qosState", QosService.getInstance().isQosByDevice());
						localTaskObj.put("qosStartUnixTimestamp", 0);
						localTaskObj.put("qosDuration", 0);
						localTaskObj.put("qosTag", "");
						localTaskObj.put("qosUuid", "");
						// success
						localTaskDataObj.put("code", "0");
						localTaskDataObj.put("msg", "ok");
						localTaskDataObj.put("param", LocalTaskParam.generateJsonStr(param));
						localTaskDataObj.put("data", localTaskObj);
						localTaskDataObj.put("cmd", param.cmd);
						JSONObject taskInfoObj = new JSONObject();
						taskInfoObj.put("localTaskApi", localTaskDataObj);
						// This path sends only when a callback is set, and no ReportBase event is
						// made.
						TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(taskInfoObj.toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					LogUtil.i(ConfigConsts.LOG_TAG, e.toString());
				}
			}
		}).start();
		return ErrorCode.SUCCESS.getKey();
	}

	/**
	 * 
	 * 获取token
	 * 
	 */
	public String getSecurityToken() {
		// Returns "" until the first successful refreshSecurityToken, and the last token after
		// that.
		return securityToken;
	}

	/**
	 * 
	 * 获取nonce
	 * 
	 */
	public String getNonce() {
		// null until the first successful refreshSecurityToken. A new value is made on each
		// successful refresh.
		return nonce;
	}

	/**
	 * 
	 * 获取mdatetime
	 * 
	 */
	public String getMdatetime() {
		return mdatetime;
	}

	/**
	 * 
	 * 设置事件id
	 * 
	 */
	public void setQosEventId(String ip, String correlationId) {
		// startQosApp passes the server's uuid here, keyed by the requested IP, and a new call for
		// the same IP replaces it.
		qosEventIdMap.put(ip, correlationId);
	}

	/**
	 * 
	 * 获取事件id
	 * 
	 */
	public String getQosEventId(String ip) {
		// Returns null for an unknown IP and after cancelQosAll or clearHistoryQos replace the
		// map.
		return qosEventIdMap.get(ip);
	}

	/**
	 * 
	 * 设置事件tag
	 * 
	 */
	public void setQosEventTag(String qosEventTag) {
		// One tag for the whole device. cancelQosAll and clearHistoryQos reset it to "".
		this.qosEventTag = qosEventTag;
	}

	/**
	 * 
	 * 获取事件tag
	 * 
	 */
	public String getQosEventTag() {
		return qosEventTag;
	}

}
