/*
 * Runs a ping probe against a host and fills a string map with packet counts, round-trip times,
 * loss rate and addresses for reporting. checkParamValid must run first: it checks the host,
 * clamps count, duration and size to fixed ranges, and copies them into fields that executeTask
 * reads. executeTask gates the task on the released function list and the host whitelist, resolves
 * the host, picks the first IPv4 and IPv6 address, and calls doPingCmd for the chosen family.
 * doPingCmd either asks NativeManager for per-packet times or runs the system ping or ping6
 * program and parses its text with parseDetailFromPing and parseStepInfoFromPing. When a host has
 * both families under "all", the IPv4 probe runs here and a second task for IPv6 is queued.
 */
package com.belmeno.tgpatask.transceivertool.command.detectnet;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.SensitiveInfoMaganer;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PingTask extends TNetCommandTask {

    /**
     * Set once this instance has queued its IPv6 companion task in executeTask.
     */
    private boolean hasDevided = false;

    /**
     * Filled by checkParamValid from the normalized data; until it runs they keep these empty
     * defaults.
     */
    private String hostParam = "";
    private String v4v6Param = "";
    private String sensitiveInfoParam = "";
    private String methodParam = "";
    private int countParam = 0;
    private int durationParam = 0;
    private int sizeParam = 0;

    /**
     * Copies data into a fresh map, so the edits checkParamValid makes do not reach the caller's
     * map. Every report key is seeded with "" so each key is present in result even when a probe
     * never sets it; taskScene, taskid, event_id and event_type are fixed here.
     */
    public PingTask(String taskName, long taskId, String type, HashMap<String, String> data, String sc) {
        this.name = taskName;
        this.taskScene = sc;
        this.taskID = taskId;
        this.type = type;
        this.data = new HashMap<>();
        this.data.putAll(data);
        this.result = new HashMap<>();
        result.put("taskScene", sc);
        result.put("taskid", String.valueOf(taskId));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", taskName);
        result.put("client_type", "");
        result.put("client_iptype", "");
        result.put("client_addr", "");
        result.put("server_addr", "");
        result.put("local_dns", "");
        result.put("domain", "");
        result.put("network_type", "");
        result.put("ttl", "");
        result.put("send_pkg", "");
        result.put("rece_pkg", "");
        result.put("min_rtt", "");
        result.put("max_rtt", "");
        result.put("avg_rtt", "");
        result.put("pkg_loss_rate", "");
        result.put("dns_resolve_time", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    /**
     * Returns an ErrorCode key, SUCCESS unless reading the probe output throws, and writes
     * raw_info, ttl, packet counts, rtts and pkg_loss_rate into result as a side effect. Any
     * method other than "native" (case-insensitive) takes the external process path.
     */
    private int doPingCmd(String host, int duration, int count, int pkgsize, String method) {
        int result = ErrorCode.SUCCESS.getKey();

        if (method.compareToIgnoreCase("native") == 0) {
            try {
                byte[] buffer = new byte[pkgsize];
                // The buffer length sets the payload size; the reply is parsed below as
                // ';'-separated per-packet times.
                String pingResult = NativeManager.getInstance().ping(host, buffer, count, 10, 200);
                String[] rtt = pingResult.split(";");

                float max_rtt = 0;
                float min_rtt = 0;
                float avg_rtt = 0;
                int pkgs_send = 0;
                int pkgs_recv = 0;
                // Every element counts as sent, and empty ones and "-1.000" count as lost. A
                // min_rtt of 0 means unset, so the first received time becomes the minimum. For
                // "12.5;-1.000;10.0": sent 3, received 2, min 10.0, max 12.5, avg 22.5/2 = 11.25,
                // loss 1/3*100 = 33.333336.
                for (String elem : rtt) {
                    pkgs_send++;
                    if (elem == null || elem.length() < 1 || elem.compareToIgnoreCase("-1.000") == 0)
                        continue;
                    float cur_rtt = Float.parseFloat(elem);
                    if (cur_rtt > max_rtt)
                        max_rtt = cur_rtt;
                    if (min_rtt == 0 || cur_rtt < min_rtt)
                        min_rtt = cur_rtt;
                    avg_rtt += cur_rtt;
                    pkgs_recv++;
                }

                // raw_info keeps every element, lost ones included, e.g. "[12.5,-1.000,10.0]"; ttl
                // is "na" because this path gets no ttl.
                this.result.put("raw_info", String.format("[%s]", pingResult.replaceAll(";", ",")));
                this.result.put("ttl", "na");
                this.result.put("send_pkg", String.valueOf(pkgs_send));
                this.result.put("rece_pkg", String.valueOf(pkgs_recv));
                this.result.put("min_rtt", String.valueOf(min_rtt));
                this.result.put("max_rtt", String.valueOf(max_rtt));
                // These guards keep zero out of the divisions; when they fail, avg_rtt and
                // pkg_loss_rate keep "" from the constructor.
                if (pkgs_recv != 0)
                    this.result.put("avg_rtt", String.valueOf(avg_rtt / pkgs_recv));
                if (pkgs_send != 0)
                    this.result.put("pkg_loss_rate", String.valueOf((float) (pkgs_send - pkgs_recv) / pkgs_send * 100));
            } catch (Exception e) {
                e.printStackTrace();
                result = ErrorCode.ERROR_PROCESS_EXECUTE_READ.getKey();
            }
        } else {
            Process process = null;

            InputStreamReader perr = null;
            LineNumberReader brerr = null;
            InputStreamReader pin = null;
            LineNumberReader brin = null;
            StringBuilder builder = new StringBuilder();

            ArrayList<String> cmd = new ArrayList<>();
            // A colon appears only in an IPv6 literal, so it selects ping6. -c sets the packet
            // count, -s the payload bytes, -i 0.2 seconds between packets and -w the overall
            // deadline in seconds.
            String prog = host.contains(":") ? "ping6" : "ping";
            cmd.add(prog);
            cmd.add("-c");
            cmd.add(String.valueOf(count));
            cmd.add("-s");
            cmd.add(String.valueOf(pkgsize));
            cmd.add("-i");
            cmd.add("0.2");
            cmd.add("-w");
            cmd.add(String.valueOf(duration));
            cmd.add(host);

            try {
                process = Runtime.getRuntime().exec(cmd.toArray(new String[0]));

                // Stderr is read to its end before stdout, and both go into one buffer, so any
                // error text lands ahead of the replies and summary that the parsers search.
                perr = new InputStreamReader(process.getErrorStream());
                brerr = new LineNumberReader(perr);
                String line;
                while ((line = brerr.readLine()) != null) {
                    builder.append(line);
                    builder.append("\n");
                }

                pin = new InputStreamReader(process.getInputStream());
                brin = new LineNumberReader(pin);

                while ((line = brin.readLine()) != null) {
                    builder.append(line);
                    builder.append("\n");
                }

                result = ErrorCode.SUCCESS.getKey();
            } catch (Exception e) {
                result = ErrorCode.ERROR_PROCESS_EXECUTE_READ.getKey();
                e.printStackTrace();
                LogUtil.e(tag, e.toString());
            } finally {
                try {
                    if (pin != null) pin.close();
                    if (process != null) process.destroy();
                    if (brin != null) brin.close();
                    else if (brerr != null) brerr.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Parsing runs even after a read failure, on whatever was collected; empty output
            // yields "" fields and a raw_info of "[]".
            LogUtil.v(tag, String.format("ping result:%s ", builder.toString()));
            HashMap<String, String> res = this.parseDetailFromPing(builder.toString());
            ArrayList<String> steps = parseStepInfoFromPing(builder.toString());

            this.result.put("raw_info", steps.toString());
            this.result.put("ttl", res.get("ttl"));
            this.result.put("send_pkg", res.get("send_pkg"));
            this.result.put("rece_pkg", res.get("rece_pkg"));
            this.result.put("min_rtt", res.get("min_rtt"));
            this.result.put("max_rtt", res.get("max_rtt"));
            this.result.put("avg_rtt", res.get("avg_rtt"));
            this.result.put("pkg_loss_rate", res.get("pkg_loss_rate"));
        }

        return result;
    }

    /**
     * Starts every key at "" so a field that cannot be found or parsed stays empty; numbers are
     * written back through Integer or Float, so they read like "57" or "3.0". The input is
     * lowercased first, so matching ignores case. An exception stops parsing but keeps the fields
     * already set.
     */
    private HashMap<String, String> parseDetailFromPing(String result) {
        HashMap<String, String> res = new HashMap<>();
        res.put("pkg_loss_rate", "");
        res.put("min_rtt", "");
        res.put("avg_rtt", "");
        res.put("max_rtt", "");
        res.put("send_pkg", "");
        res.put("rece_pkg", "");
        res.put("ttl", "");

        if (null == result || result.length() <= 0) return res;

        result = result.toLowerCase();
        try {
            //parse ttl
            if (result.contains("ttl")) {
                // Takes the first "ttl" in the output and the text between the next "=" and the
                // following space; "icmp_seq=1 ttl=57 time=12.3 ms" gives 57.
                String item = result.substring(result.indexOf("ttl"));
                item = item.substring(item.indexOf("=") + 1);
                item = item.split(" ")[0];
                int ttl = Integer.parseInt(item);
                res.put("ttl", String.valueOf(ttl));
            }

            //parse rtt
            if (result.contains("rtt")) {
                // Skips "= " after "rtt" and splits on "/": "rtt min/avg/max/mdev =
                // 10.1/11.2/12.3/0.5 ms" gives min 10.1, avg 11.2 and max 12.3, and the fourth
                // part is ignored.
                String item = result.substring(result.indexOf("rtt"));
                item = item.substring(item.indexOf("=") + 2);
                String[] rtts = item.split("/");
                res.put("min_rtt", String.valueOf(Float.parseFloat(rtts[0])));
                res.put("avg_rtt", String.valueOf(Float.parseFloat(rtts[1])));
                res.put("max_rtt", String.valueOf(Float.parseFloat(rtts[2])));
            }

            //parse loss rate
            float send_pkg = 0;
            float rece_pkg = 0;
            float errs_pkg = 0;
            float loss_rate = 0;
            if (result.contains("statistics")) {
                // Only the line after the one containing "statistics" is read, split on commas; "3
                // packets transmitted, 2 received, 33% packet loss, time 402ms" gives sent 3,
                // received 2 and loss 33. Float.parseFloat trims the spaces around each number.
                String item = result.substring(result.indexOf("\n", result.indexOf("statistics")) + 1);
                item = item.substring(0, item.indexOf("\n"));
                for (String s : item.split(",")) {
                    if (s.contains("packets transmitted")) {
                        send_pkg = Float.parseFloat(s.substring(0, s.indexOf("packets transmitted")));
                    } else if (s.contains("received")) {
                        rece_pkg = Float.parseFloat(s.substring(0, s.indexOf("received")));
                    } else if (s.contains("errors")) {
                        errs_pkg = Float.parseFloat(s.substring(0, s.indexOf("errors")));
                    } else if (s.contains("packet loss")) {
                        // The loss percent is read up to the "%" sign. Segments are tested in this
                        // order, so "packets transmitted" is matched before "received".
                        loss_rate = Float.parseFloat(s.substring(0, s.indexOf("%")));
                    }
                }
            }
            // A total loss with no "exceed" text anywhere is reported with the parsed figures as
            // they are, skipping the recomputation below.
            if (result.contains("100%") && !result.contains("exceed")) {
                res.put("pkg_loss_rate", String.valueOf(loss_rate));
                res.put("send_pkg", String.valueOf(send_pkg));
                res.put("rece_pkg", String.valueOf(rece_pkg));
                return res;
            }

            // Loss is computed from the sent and received counts, not from the parsed "% packet
            // loss" figure. For example, 3 sent and 2 received gives a loss of 33.333336.
            if (send_pkg != 0) {
                loss_rate = (send_pkg - rece_pkg) * 100 / send_pkg;
                res.put("pkg_loss_rate", String.valueOf(loss_rate));
                res.put("send_pkg", String.valueOf(send_pkg));
                res.put("rece_pkg", String.valueOf(rece_pkg));
            } else {
                // With no transmitted count, sent is rebuilt as received plus errors when the
                // parsed loss is zero; received 2 and errors 1 give sent 3.0 and loss 33.333336.
                // Otherwise only the parsed loss is stored and both counts stay "".
                if (loss_rate == 0 && rece_pkg + errs_pkg != 0) {
                    send_pkg = rece_pkg + errs_pkg;
                    loss_rate = errs_pkg * 100 / send_pkg;
                    res.put("pkg_loss_rate", String.valueOf(loss_rate));
                    res.put("send_pkg", String.valueOf(send_pkg));
                    res.put("rece_pkg", String.valueOf(rece_pkg));
                } else {
                    res.put("pkg_loss_rate", String.valueOf(loss_rate));
                }
            }
        } catch (Exception e) {
            LogUtil.e(tag, e.toString());
        }

        return res;
    }

    /**
     * Builds one entry per reply line in output order: the time= value for a normal reply, "-1"
     * for a TTL-exceeded line and "-2" for a timeout line. Lines without icmp_seq, such as the
     * header and the summary, are skipped. "icmp_seq=1 ttl=57 time=12.3 ms" adds "12.3", and the
     * list's toString gives raw_info like "[12.3, -1]".
     */
    private ArrayList<String> parseStepInfoFromPing(String result) {
        ArrayList<String> res = new ArrayList<>();

        if (null == result || result.length() <= 0) return res;

        result = result.toLowerCase();
        try {
            String[] items = result.split("\n");
            for (String item : items) {
                if (item.contains("ttl") && item.contains("icmp_seq") && item.contains("time=") && item.contains(" ")) {
                    item = item.split("time=")[1];
                    item = item.split(" ")[0];
                    res.add(item);
                } else if (item.contains("icmp_seq") && item.contains("exceed")) {
                    res.add("-1");
                } else if (item.contains("icmp_seq") && item.contains("timeout")) {
                    res.add("-2");
                }
            }
        } catch (Exception e) {
            LogUtil.e(tag, e.toString());
        }

        return res;
    }

    @Override
    public boolean checkParamValid() {
        if (data == null) return false;

        if (!data.containsKey("type")) return false;

        if (!data.containsKey("host") || data.get("host") == null || data.get("host").length() < 1)
            return false;

        hostParam = data.get("host");
        // count must lie in 1..200, else 3; duration in 1..40, else 20; size in 16..1500, else 16.
        // Each replacement is appended to msg with no separator, e.g. "count:3size:16", and stored
        // as fixedParam.
        StringBuilder msg = new StringBuilder();
        try {
            int value = Integer.parseInt(data.get("count"));
            if (value > 200 || value < 1) {
                data.put("count", String.valueOf(3));
                msg.append("count:3");
                countParam = 3;
            } else {
                countParam = value;
            }
        } catch (Exception e) {
            data.put("count", String.valueOf(3));
            msg.append("count:3");
            countParam = 3;
        }

        try {
            int value = Integer.parseInt(data.get("duration"));
            if (value > 40 || value < 1) {
                data.put("duration", String.valueOf(20));
                msg.append("duration:20");
                durationParam = 20;
            } else {
                durationParam = value;
            }
        } catch (Exception e) {
            data.put("duration", String.valueOf(20));
            msg.append("duration:20");
            durationParam = 20;
        }

        try {
            int value = Integer.parseInt(data.get("size"));
            if (value > 1500 || value < 16) {
                data.put("size", String.valueOf(16));
                msg.append("size:16");
                sizeParam = 16;
            } else {
                sizeParam = value;
            }
        } catch (Exception e) {
            data.put("size", String.valueOf(16));
            msg.append("size:16");
            sizeParam = 16;
        }

        // Defaults written back into data travel with the copy of data that executeTask gives a
        // queued IPv6 task.
        if (!data.containsKey("v4v6") || data.get("v4v6") == null) {
            data.put("v4v6", "all");
        }
        v4v6Param = data.get("v4v6");

        if (!data.containsKey("sensitiveInfo") || data.get("sensitiveInfo") == null) {
            data.put("sensitiveInfo", "");
        }
        sensitiveInfoParam = data.get("sensitiveInfo");

        // Only "native" selects the NativeManager path in doPingCmd; the default "system" and any
        // other value run the ping program.
        if (!data.containsKey("method") || data.get("method") == null) {
            data.put("method", "system");
        }
        methodParam = data.get("method");

        result.put("fixedParam", msg.toString());

        return true;
    }

    @Override
    public void executeTask() {
        long startTime = System.currentTimeMillis();
        LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, data.toString(), startTime));
        try {
            this.result.put("domain", hostParam);
            this.result.put("send_size", String.valueOf(this.sizeParam));
            this.result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            this.result.put("client_type", TransceiverManager.getInstance().netprottype);
            // sensitiveInfoParam is split on commas, and the map from
            // SensitiveInfoMaganer.getGdprInfo is merged into result.
            result.putAll(SensitiveInfoMaganer.getGdprInfo(sensitiveInfoParam.split(",")));

            // A type missing from the released function list only sets errorCode and returns,
            // leaving status unchanged; the whitelist failure below also marks the task FAILED.
            if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type)) {
                LogUtil.e(tag, String.format("forbidden task type %s", name));
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }

            if (!TransceiverManager.getInstance().getBaseConfig().checkDetectValidByWhiteList(hostParam)) {
                LogUtil.e(tag, String.format("Taskid=%d Failed: checkDetectValidByWhiteList false", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_IP_NOT_IN_WHITELIST.getKey();
                return;
            }

            // dns_resolve_time is the wall time of the local DNS lookup in milliseconds.
            long resolveStartTime = System.currentTimeMillis();
            ArrayList<String> ipList = NetUtil.getIPByLocalDns(hostParam);
            this.result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - resolveStartTime));

            String ipv6 = null;
            String ipv4 = null;
            // Keeps the first address of each family in list order; later ones of the same family
            // are ignored.
            for (int i = 0; i < ipList.size(); i++) {
                InetAddress inet = InetAddress.getByName(ipList.get(i));
                if (inet instanceof Inet6Address) {
                    if (ipv6 == null) {
                        ipv6 = ipList.get(i);
                    }
                } else if (inet instanceof Inet4Address) {
                    if (ipv4 == null) {
                        ipv4 = ipList.get(i);
                    }
                }
            }

            LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Parse host: ipv4=%s,ipv6=%s,v4v6=%s", taskID, ipv4, ipv6, v4v6Param));
            // The family string is matched case-insensitively, and a value other than all, v6 or
            // v4 pings nothing. When no matching address exists, errorCode stays as it was and the
            // task still ends DONE.
            if (v4v6Param.compareToIgnoreCase("all") == 0) {
                if (ipv4 != null) {
                    this.result.put("client_addr", TransceiverManager.getInstance().localIp4);
                    this.result.put("server_addr", ipv4);
                    this.result.put("local_dns", TransceiverManager.getInstance().localDns4);
                    this.result.put("client_iptype", "4");
                    this.errorCode = doPingCmd(ipv4, this.durationParam, this.countParam, this.sizeParam, this.methodParam);
                }
                // With both families under "all", IPv4 is pinged here and IPv6 goes to a copy of
                // this task with v4v6 set to v6, queued with the same name, id and scene. The copy
                // takes the v6 branch, so it cannot split again, and hasDevided stops this
                // instance from queueing a second copy.
                if (ipv6 != null && !hasDevided) {
                    if (ipv4 != null) {
                        HashMap<String, String> newTaskMsg = new HashMap<>(this.data);
                        newTaskMsg.put("v4v6", "v6");
                        TransceiverManager.getInstance().addTaskList(-1, new PingTask(this.name, this.taskID, "ping", newTaskMsg, this.taskScene));
                        LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Host %s has v6 ip,so auto add a new task:ipv4=%s,ipv6=%s,v4v6=%s", taskID, hostParam, ipv4, ipv6, data.get("v4v6")));
                        hasDevided = true;
                    } else {
                        this.result.put("client_addr", TransceiverManager.getInstance().localIp6);
                        this.result.put("server_addr", ipv6);
                        this.result.put("local_dns", TransceiverManager.getInstance().localDns6);
                        this.result.put("client_iptype", "6");

                        String currentProt = TransceiverManager.getInstance().netprottype;
                        // IPv6 is pinged only when netprottype contains "6"; otherwise the task
                        // reports ERROR_NETSTACK_UNSUPPORT.
                        if (currentProt.contains("6"))
                            this.errorCode = doPingCmd(ipv6, this.durationParam, this.countParam, this.sizeParam, this.methodParam);
                        else {
                            this.errorCode = ErrorCode.ERROR_NETSTACK_UNSUPPORT.getKey();
                        }
                    }
                }
            } else if (v4v6Param.compareToIgnoreCase("v6") == 0) {
                if (ipv6 != null) {
                    this.result.put("client_addr", TransceiverManager.getInstance().localIp6);
                    this.result.put("server_addr", ipv6);
                    this.result.put("local_dns", TransceiverManager.getInstance().localDns6);
                    this.result.put("client_iptype", "6");

                    String currentProt = TransceiverManager.getInstance().netprottype;
                    if (currentProt.contains("6"))
                        this.errorCode = doPingCmd(ipv6, this.durationParam, this.countParam, this.sizeParam, this.methodParam);
                    else {
                        this.errorCode = ErrorCode.ERROR_NETSTACK_UNSUPPORT.getKey();
                    }
                }
            } else if (v4v6Param.compareToIgnoreCase("v4") == 0) {
                if (ipv4 != null) {
                    this.result.put("client_addr", TransceiverManager.getInstance().localIp4);
                    this.result.put("server_addr", ipv4);
                    this.result.put("local_dns", TransceiverManager.getInstance().localDns4);
                    this.result.put("client_iptype", "4");
                    this.errorCode = doPingCmd(ipv4, this.durationParam, this.countParam, this.sizeParam, this.methodParam);
                }
            }
            status = TaskStatus.DONE.getKey();
        } catch (Exception e) {
            // An exception anywhere above, address parsing included, marks the task FAILED with an
            // unknown-failure code, replacing any ping code already set.
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Fail:%s", taskID, e.toString()));
        } finally {
            LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d End! ", taskID));
            result.put("event_code", String.valueOf(errorCode));
            long endTime = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(endTime - startTime));
        }
    }
}
