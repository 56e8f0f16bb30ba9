/*
 * Loads a downloaded replay from a directory on its own thread and reports each piece as a
 * LocalTaskAck on the default CCEventBus, stamped with this task's creation time. run first
 * reports the media path, then takes one of two routes. When template.json exists, it reads one
 * JSON file per section, several on ThreadPoolManager workers. Otherwise it parses the single
 * meta.json section by section on this thread. Optional sections are read only when the template
 * flags them "1", and cancel sets a flag that is checked between stages.
 */
package com.bokecc.sdk.mobile.live.replay.local;

import com.bokecc.sdk.mobile.live.eventbus.CCEventBus;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayBroadCastMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayChatMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDrawData;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDrawInterface;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayLiveInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageChange;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayQAMsg;
import com.bokecc.sdk.mobile.live.util.JsonStream;
import com.bokecc.sdk.mobile.live.util.ThreadPoolManager;
import com.alibaba.fastjson.JSONReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unchecked", "Deprecated"})
public class LocalTask extends Thread {


    // Set by cancel from any thread and read between stages. A cancelled task stops before posting
    // its next ack, but pool work already submitted is never checked and runs on.
    private AtomicBoolean cancelled;
    // Directory holding the replay files; each path is built by appending a slash and a file name
    // to it.
    private String dirPath;
    // Milliseconds at construction, used as the id stamped on every ack; two tasks created in the
    // same millisecond share an id.
    private long createTime;

    public LocalTask(String dirPath) {
        this.dirPath = dirPath;
        createTime = System.currentTimeMillis();
        cancelled = new AtomicBoolean(false);
    }

    // Only raises the flag: the thread is not interrupted and no ack reports the cancellation
    // itself.
    public void cancel() {
        this.cancelled.set(true);
    }

    @Override
    public void run() {
        // The media path goes out before the first cancellation check, so even a task cancelled
        // before it started still reports it.
        sendVideoPath();
        try {
            if(cancelled.get()) {
                return;
            }

            // A template.json file selects the split-file route; without it every section must
            // come from meta.json.
            if (new File(dirPath + "/" + "template.json").getAbsoluteFile().exists()) {
                loadOfflineFiles();
            } else {
                String replayInfoJson = null;

                if(cancelled.get()) {
                    return;
                }

                // A read error or a missing meta.json leaves the string empty, which parseReplayInfo
                // reports as a type 2 error.
                try {
                    replayInfoJson = readMetaJson();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if(cancelled.get()) {
                    return;
                }

                // replayInfoJson stays null only when readMetaJson throws, which can happen only
                // while its streams are being closed.
                parseReplayInfo(replayInfoJson);
            }

        } catch (Exception e) {
            // Exceptions thrown on this thread land here as an ERROR ack carrying the exception
            // message, for example a missing room.json or chatLog.json. Failures inside pooled
            // workers never reach this catch.
            LocalTaskAck errAck = new LocalTaskAck();
            errAck.setType(LocalTaskAck.ERROR);
            errAck.setMsg(e.getLocalizedMessage());
            postAck(errAck);
        }
    }

    // Returns the value postAck stamps on every ack, so a subscriber can tell which task an ack
    // came from.
    public long taskId(){
        return this.createTime;
    }

    private void sendVideoPath() {
        File media = new File(dirPath + "/c.mp4");
        // The ack prefers c.mp4 and falls back to a file named c; when neither exists it carries
        // an empty string rather than null.
        String mediaPath = "";
        if(media.exists()) {
            mediaPath = media.getAbsolutePath();
        } else {
            media = new File(dirPath + "/c");
            if(media.exists()) {
                mediaPath = media.getAbsolutePath();
            }
        }
        LocalTaskAck mediaAck = new LocalTaskAck();
        mediaAck.setType(LocalTaskAck.GET_PLAY_URL);
        mediaAck.setData(mediaPath);
        mediaAck.setTaskId(createTime);
        postAck(mediaAck);
    }

    // Reads template.json and room.json on the calling thread and posts them together, then
    // handles each optional section. Page/draw, live info, broadcast and QA are parsed on pool
    // workers, so their acks can arrive in any order and after this method returns. Chat alone is
    // parsed here.
    private void loadOfflineFiles() throws FileNotFoundException, JSONException {
        Reader reader = JsonStream.getFileReader(dirPath + "/template.json");
        JSONReader jsonReader = new JSONReader(reader);
        jsonReader.startObject();
        TemplateInfo templateInfo = new TemplateInfo();
        // fastjson's JSONReader streams the object pair by pair: one readObject yields the key and
        // the next yields its value.
        while (jsonReader.hasNext()) {
            Object key = jsonReader.readObject();
            Object value = jsonReader.readObject();
            // Template values are turned into strings before parse, unlike the room entries below,
            // which pass the value as read.
            templateInfo.parse(String.valueOf(key), String.valueOf(value));
        }
        jsonReader.endObject();
        jsonReader.close();
        reader = JsonStream.getFileReader(dirPath + "/room.json");
        jsonReader = new JSONReader(reader);
        jsonReader.startObject();
        RoomInfo roomInfo = new RoomInfo();
        while (jsonReader.hasNext()) {
            Object key = jsonReader.readObject();
            Object value = jsonReader.readObject();
            roomInfo.parse(String.valueOf(key), value);
        }
        jsonReader.endObject();
        jsonReader.close();
        LocalTaskAck templateAck = new LocalTaskAck();
        templateAck.setType(LocalTaskAck.GET_TEMPLATE_ROOM);
        templateAck.setData(templateInfo);
        templateAck.setExtra1(roomInfo);
        // The template must be posted first because its view flags decide which of the remaining
        // files are read.
        postAck(templateAck);


        // Page changes and drawing data are read only when document view is "1"; both files are
        // parsed on one worker, pages first.
        if("1".equals(templateInfo.getPdfView())){
            ThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Reader reader = JsonStream.getFileReader(dirPath + "/pageChange.json");
                        JSONReader jsonReader = new JSONReader(reader);
                        jsonReader.startArray();
                        ArrayList<ReplayPageInfo> pageInfos = new ArrayList<>();
                        ArrayList<ReplayDrawInterface> pageChanges = new ArrayList<>();
                        while (jsonReader.hasNext()) {
                            Object next = jsonReader.readObject();
                            // Each element is turned back into text and parsed with org.json, so
                            // the same object feeds both a ReplayPageChange and a ReplayPageInfo.
                            JSONObject pageChangeJsonObject = new JSONObject(String.valueOf(next));
                            pageChanges.add(new ReplayPageChange(pageChangeJsonObject, false));
                            pageInfos.add(new ReplayPageInfo(pageChangeJsonObject));
                        }
                        jsonReader.endArray();
                        jsonReader.close();
                        // Sorts page infos by ascending time; Collections.sort is stable, so
                        // entries with equal times keep their file order. The page-change list
                        // itself stays in file order.
                        Collections.sort(pageInfos, new Comparator<ReplayPageInfo>() {
                            @Override
                            public int compare(ReplayPageInfo lhs,ReplayPageInfo rhs) {
                                Integer lts = lhs.getTime();
                                Integer rts = rhs.getTime();
                                if (lts.equals(rts)) {
                                    return 0;
                                }
                                return lts.compareTo(rts);
                            }
                        });
                        LocalTaskAck pageChangeAck = new LocalTaskAck();
                        pageChangeAck.setData(pageChanges);
                        // The ack carries the page changes in file order as data and the
                        // time-sorted page infos as extra1.
                        pageChangeAck.setExtra1(pageInfos);
                        pageChangeAck.setType(LocalTaskAck.GET_PAGE);
                        postAck(pageChangeAck);

                        Reader drawReader = JsonStream.getFileReader(dirPath + "/draw.json");
                        JSONReader drawJsonReader = new JSONReader(drawReader);
                        drawJsonReader.startArray();
                        LinkedList<ReplayDrawData> drawDataList = new LinkedList<ReplayDrawData>();
                        while(drawJsonReader.hasNext()){
                            Object next = drawJsonReader.readObject();
                            JSONObject drawJson = new JSONObject(String.valueOf(next));
                            ReplayDrawData data = new ReplayDrawData(drawJson);
                            drawDataList.add(data);
                        }
                        drawJsonReader.endArray();
                        drawJsonReader.close();
                        LocalTaskAck drawAck = new LocalTaskAck();
                        drawAck.setData(drawDataList);
                        drawAck.setType(LocalTaskAck.GET_DRAW);
                        postAck(drawAck);
                    } catch (FileNotFoundException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // 解析liveinfo.json
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Reader liveInfoReader = JsonStream.getFileReader(dirPath + "/liveinfo.json");
                    JSONReader jsonReader = new JSONReader(liveInfoReader);
                    jsonReader.startObject();
                    ReplayLiveInfo replayLiveInfo = new ReplayLiveInfo();
                    while(jsonReader.hasNext()) {
                        // Java evaluates arguments left to right, so the first readObject is the
                        // key and the second its value, keeping each pair aligned.
                        replayLiveInfo.parse(String.valueOf(jsonReader.readObject()), jsonReader.readObject());
                    }
                    jsonReader.endObject();
                    jsonReader.close();
                    LocalTaskAck liveAck = new LocalTaskAck();
                    liveAck.setType(LocalTaskAck.GET_LIVEINFO);
                    liveAck.setData(replayLiveInfo);
                    postAck(liveAck);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        // 解析 broadcast.json
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Reader broadCastReader = JsonStream.getFileReader(dirPath + "/broadcast.json");
                    JSONReader broadCastJsonReader = new JSONReader(broadCastReader);
                    broadCastJsonReader.startArray();
                    ArrayList<ReplayBroadCastMsg> list = new ArrayList<ReplayBroadCastMsg>();
                    while(broadCastJsonReader.hasNext()) {
                        Object next = broadCastJsonReader.readObject();
                        JSONObject broadCastJson = new JSONObject(String.valueOf(next));
                        ReplayBroadCastMsg broadCastMsg = new ReplayBroadCastMsg(broadCastJson);
                        list.add(broadCastMsg);
                    }
                    broadCastJsonReader.endArray();
                    broadCastJsonReader.close();
                    LocalTaskAck broadcastAck = new LocalTaskAck();
                    broadcastAck.setType(LocalTaskAck.GET_BROADCAST);
                    broadcastAck.setData(list);
                    postAck(broadcastAck);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // chatLog.json
        if ("1".equals(templateInfo.getChatView())) {
            try {
                Reader chatLogReader = JsonStream.getFileReader(dirPath
                        + "/chatLog.json");
                JSONReader chatLogJsonReader = new JSONReader(chatLogReader);
                chatLogJsonReader.startArray();
                // The set orders messages with a ReplayChatMsg acting as comparator; a message
                // that compares equal to one already present is not added.
                TreeSet<ReplayChatMsg> chatMsgs = new TreeSet<ReplayChatMsg>(new ReplayChatMsg());
                while (chatLogJsonReader.hasNext()) {
                    Object next = chatLogJsonReader.readObject();
                    JSONObject chatMsgJObject = new JSONObject(String.valueOf(next));
                    ReplayChatMsg chatMsg = new ReplayChatMsg(chatMsgJObject);
                    chatMsgs.add(chatMsg);
                }
                chatLogJsonReader.endArray();
                chatLogJsonReader.close();
                LocalTaskAck chatAck = new LocalTaskAck();
                chatAck.setType(LocalTaskAck.GET_CHATMSG);
                chatAck.setData(chatMsgs);
                postAck(chatAck);
            } catch (JSONException e) {
                postError("解析离线回放chatLog失败");
                return;
            }
        }
        // question.json
        if ("1".equals(templateInfo.getQaView())) {
            ThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Reader questionReader = JsonStream.getFileReader(dirPath + "/question.json");
                        JSONReader questionJsonReader = new JSONReader(questionReader);

                        questionJsonReader.startArray();
                        // Questions are keyed by question id, so a repeated id replaces the
                        // earlier entry.
                        HashMap<String, ReplayQAMsg> qaMsgs = new HashMap<String, ReplayQAMsg>();
                        while (questionJsonReader.hasNext()) {
                            Object next = questionJsonReader.readObject();
                            JSONObject qJObject = new JSONObject(String.valueOf(next));
                            ReplayQAMsg qaMsg = new ReplayQAMsg();
                            qaMsg.setQuestionMsg(qJObject);
                            qaMsgs.put(qaMsg.getReplayQuestionMsg().getQuestionId(), qaMsg);
                        }
                        questionJsonReader.endArray();
                        questionJsonReader.close();

                        Reader answerReader = JsonStream.getFileReader(dirPath + "/answer.json");
                        JSONReader answerJsonReader = new JSONReader(answerReader);
                        answerJsonReader.startArray();
                        while (answerJsonReader.hasNext()) {
                            Object next = answerJsonReader.readObject();
                            JSONObject aJObject = new JSONObject(String.valueOf(next));
                            // A missing isPrivate field throws JSONException and fails the whole
                            // QA section; answers with isPrivate 1 are skipped.
                            if (aJObject.getInt("isPrivate") == 1) {
                                continue;
                            }
                            // An answer's encryptId is matched against the question ids; answers
                            // with no matching question are dropped.
                            String qId = aJObject.getString("encryptId");
                            if (qaMsgs.get(qId) != null) {
                                qaMsgs.get(qId).setAnswerMsg(aJObject);
                            }
                        }
                        answerJsonReader.endArray();
                        answerJsonReader.close();
                        // Moving the pairs into a TreeSet orders them by the ReplayQAMsg
                        // comparator, and any pair comparing equal to one already present is
                        // dropped.
                        TreeSet<ReplayQAMsg> qaSet = new TreeSet<ReplayQAMsg>(new ReplayQAMsg());
                        qaSet.addAll(qaMsgs.values());
                        LocalTaskAck qaAck = new LocalTaskAck();
                        qaAck.setType(LocalTaskAck.GET_QAMSG);
                        qaAck.setData(qaSet);
                        postAck(qaAck);
                    } catch (JSONException | FileNotFoundException e) {
                        postError("解析离线回放QA失败");
                    }
                }
            });
        }


    }

    // Reads meta.json as UTF-8 and joins its lines without separators, which keeps valid JSON
    // intact because JSON strings cannot hold raw line breaks. Open and read errors are printed
    // and return what was read so far, an empty string if the file could not be opened. Only an
    // IOException from closing escapes to the caller.
    private String readMetaJson() throws IOException {

        StringBuilder sb = new StringBuilder();
        File file = new File(dirPath + "/" + "meta.json");
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        try {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis, "UTF-8");
            // 5M 缓冲区
            br = new BufferedReader(isr, 1024 * 1024 * 5);
            String next = "";
            while ((next = br.readLine()) != null) {
                sb.append(next);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                fis.close();
            }
            if (isr != null) {
                isr.close();
            }
            if (br != null) {
                br.close();
            }
        }

        return sb.toString();
    }

    // Parses meta.json on this thread in a fixed order: template/room, live info, broadcast, chat,
    // QA, then page and draw. Each failure posts an error ack naming the section and returns, so
    // all later sections are skipped.
    private void parseReplayInfo(String replayInfosJsonStr) {
        // 解析json
        if (replayInfosJsonStr == null) {
            postError("离线回放配置文件读取失败");
            return;
        }

        JSONObject replayInfosJsonObject;
        try {
            replayInfosJsonObject = new JSONObject(replayInfosJsonStr);
        } catch (JSONException e2) {
            postError("获取对象replayInfosJsonObject失败");
            return;
        }

        try {
            // This fails only when success is absent or not readable as a boolean. Its value is
            // discarded, so false still lets parsing continue.
            replayInfosJsonObject.getBoolean("success");
        } catch (JSONException e1) {
            postError("获取历史信息失败");
            return;
        }

        JSONObject datasJsonObject;
        try {
            datasJsonObject = replayInfosJsonObject.getJSONObject("datas");
        } catch (JSONException e) {
            postError("解析离线回放datas字段失败");
            return;
        }

        // template字段
        TemplateInfo templateInfo;
        try {
            JSONObject templateInfoJObject = datasJsonObject
                    .getJSONObject("template");
            templateInfo = new TemplateInfo(templateInfoJObject);
        } catch (JSONException e) {
            postError("解析离线回放template失败");
            return;
        }

        // room字段
        RoomInfo roomInfo = null;
        try {
            JSONObject roomInfoJObject = datasJsonObject.getJSONObject("room");
            roomInfo = new RoomInfo(roomInfoJObject);
        } catch (JSONException e) {
            postError("解析离线回放room失败");
            return;
        }

        LocalTaskAck templateAck = new LocalTaskAck();
        templateAck.setType(LocalTaskAck.GET_TEMPLATE_ROOM);
        templateAck.setData(templateInfo);
        templateAck.setExtra1(roomInfo);
        postAck(templateAck);
        // The template/room ack is posted before this check, so a task cancelled during parsing
        // still delivers it.
        if(cancelled.get()) {
            return;
        }

        ReplayLiveInfo replayLiveInfo = new ReplayLiveInfo();

        // A missing or unreadable start or end time becomes an empty string instead of failing the
        // task.
        if (datasJsonObject.has("startTime")) {
            try {
                replayLiveInfo.setStartTime(datasJsonObject.getString("startTime"));
            } catch (JSONException e) {
                replayLiveInfo.setStartTime("");
            }
        } else {
            replayLiveInfo.setStartTime("");
        }

        if (datasJsonObject.has("endTime")) {
            try {
                replayLiveInfo.setEndTime(datasJsonObject.getString("endTime"));
            } catch (JSONException e) {
                replayLiveInfo.setEndTime("");
            }
        } else {
            replayLiveInfo.setEndTime("");
        }

        LocalTaskAck liveAck = new LocalTaskAck();
        liveAck.setType(LocalTaskAck.GET_LIVEINFO);
        liveAck.setData(replayLiveInfo);
        postAck(liveAck);

        if (cancelled.get()) {
            return;
        }

        JSONObject metaJSON = null;
        try {
            metaJSON = datasJsonObject.getJSONObject("meta");
        } catch (JSONException e) {
            postError("解析离线回放meta失败");
            return;
        }

        // Broadcast is optional: without the key, neither an ack nor an error is sent.
        if(metaJSON.has("broadcast")){
            try {
                ArrayList<ReplayBroadCastMsg> bcList = buildBroadcastList(metaJSON.getJSONArray("broadcast"));

                if (cancelled.get()) {
                    return;
                }

                LocalTaskAck bcAck = new LocalTaskAck();
                bcAck.setType(LocalTaskAck.GET_BROADCAST);
                bcAck.setData(bcList);
                postAck(bcAck);
            } catch (JSONException e) {
                postError("解析离线回放broadcast失败");
                return;
            }
        }

        if ("1".equals(templateInfo.getChatView())) {
            // Chat needs both the view flag and a chatLog key; a missing key sends nothing.
            if (metaJSON.has("chatLog")) {
                try {
                    TreeSet<ReplayChatMsg> chatSet = buildChatSet(metaJSON.getJSONArray("chatLog"));
                    if (cancelled.get()) {
                        return;
                    }

                    LocalTaskAck chatAck = new LocalTaskAck();
                    chatAck.setType(LocalTaskAck.GET_CHATMSG);
                    chatAck.setData(chatSet);

                    postAck(chatAck);

                } catch (JSONException e) {
                    postError("解析离线回放chatLog失败");
                    return;
                }

            }
        }

        if ("1".equals(templateInfo.getQaView())) {

            try {
                // Unlike chat, QA requires both the question and answer arrays. If either is
                // missing, the JSONException posts a QA error and returns, which also skips the
                // page and draw sections.
                HashMap<String, ReplayQAMsg> qaMsgsMap = buildQaMap(metaJSON.getJSONArray("question"));
                attachAnswers(metaJSON.getJSONArray("answer"), qaMsgsMap);
                TreeSet<ReplayQAMsg> qaSet = buildQaSet(qaMsgsMap);
                // No cancellation check comes before the QA ack.
                LocalTaskAck qaAck = new LocalTaskAck();
                qaAck.setType(LocalTaskAck.GET_QAMSG);
                qaAck.setData(qaSet);
                postAck(qaAck);
            } catch (JSONException e) {
                postError("解析离线回放QA失败");
                return;
            }

        }



        // The page ack goes out before draw is parsed, so a bad draw array posts an error after
        // pages were already delivered.
        if ("1".equals(templateInfo.getPdfView())) {
            ArrayList<ReplayPageInfo> pageInfoList;
            try {
                ELog.i("LocalTask", "start parser pageChange...");
                pageInfoList = new ArrayList<>();
                // buildPageChanges also fills pageInfoList, adding one entry per page change from
                // the same JSON object.
                ArrayList<ReplayDrawInterface> pageChangeList = buildPageChanges(
                                            metaJSON.getJSONArray("pageChange"), pageInfoList);

                // 对pageInfoList按照时间排序
                Collections.sort(pageInfoList, new Comparator<ReplayPageInfo>() {
                    // Same ordering as the split-file route: ascending time, with ties left in
                    // array order.
                    @Override
                    public int compare(ReplayPageInfo lhs,
                                       ReplayPageInfo rhs) {
                        Integer lts = lhs.getTime();
                        Integer rts = rhs.getTime();
                        if (lts.equals(rts)) {
                            return 0;
                        }
                        return lts.compareTo(rts);
                    }
                });
                if (cancelled.get()) {
                    return;
                }
                LocalTaskAck pageChangeAck = new LocalTaskAck();
                pageChangeAck.setData(pageChangeList);
                pageChangeAck.setExtra1(pageInfoList);
                pageChangeAck.setType(LocalTaskAck.GET_PAGE);
                postAck(pageChangeAck);
                ELog.i("LocalTask", "start parser draw...");
                LinkedList<ReplayDrawData> drawDataList= buildDrawList(metaJSON.getJSONArray("draw"));
                if(cancelled.get()) {
                    return;
                }

                LocalTaskAck drawAck = new LocalTaskAck();
                drawAck.setData(drawDataList);
                drawAck.setType(LocalTaskAck.GET_DRAW);
                postAck(drawAck);



            } catch (JSONException e) {
                postError("解析离线回放翻页画笔数据失败");
                return;
            }
            ELog.i("LocalTask", "start resort data...");
        }

    }

    // Keeps the array's order; an element that is not an object throws JSONException, which the
    // caller reports as a page/draw error.
    private LinkedList<ReplayDrawData> buildDrawList(JSONArray drawJsonArray) throws JSONException {
        LinkedList<ReplayDrawData> list = new LinkedList<>();
        for(int i = 0; i < drawJsonArray.length(); i++) {
            JSONObject drawJObj = drawJsonArray.getJSONObject(i);
            ReplayDrawData data = new ReplayDrawData(drawJObj);
            list.add(data);
        }

        return list;
    }

    // Same comparator and duplicate rule as the split-file chat path; an empty array gives an
    // empty set, which is still posted.
    private TreeSet<ReplayChatMsg> buildChatSet(JSONArray chatLogArr) throws JSONException {
        TreeSet<ReplayChatMsg> chatSet = new TreeSet<ReplayChatMsg>(new ReplayChatMsg());
        for(int i = 0; i < chatLogArr.length(); i++) {
            ReplayChatMsg chatMsg = new ReplayChatMsg(chatLogArr.getJSONObject(i));
            chatSet.add(chatMsg);
        }

        return chatSet;
    }

    // Type 2 errors carry the task id like every other ack.
    private void postError(String reason) {
        LocalTaskAck errAck = new LocalTaskAck();
        // This differs from the ERROR type that run posts: it carries a fixed section-specific
        // message instead of an exception message.
        errAck.setType(LocalTaskAck.ON_PARSER_REPLAY_ERROR);
        errAck.setMsg(reason);
        postAck(errAck);
    }

    // Keeps the array's order, since broadcasts are never sorted.
    private ArrayList<ReplayBroadCastMsg> buildBroadcastList(JSONArray broadCastArr)
            throws JSONException {
        ArrayList<ReplayBroadCastMsg> bcList = new ArrayList<ReplayBroadCastMsg>();
        for(int i = 0; i < broadCastArr.length(); i++) {
            JSONObject broadcastObj = broadCastArr.getJSONObject(i);
            ReplayBroadCastMsg bcMsg = new ReplayBroadCastMsg(broadcastObj);
            bcList.add(bcMsg);
        }

        return bcList;
    }




    // A later question with the same id replaces the earlier one in the map.
    private HashMap<String, ReplayQAMsg> buildQaMap(
            JSONArray questionArr) throws JSONException {
        HashMap<String, ReplayQAMsg> qaMsgsMap = new HashMap<String, ReplayQAMsg>();

        for (int i = 0; i < questionArr.length(); i++) {
            ReplayQAMsg qaMsg = new ReplayQAMsg();
            qaMsg.setQuestionMsg(questionArr.getJSONObject(i));
            qaMsgsMap.put(qaMsg.getReplayQuestionMsg().getQuestionId(), qaMsg);
        }

        return qaMsgsMap;
    }



    // Skips answers whose isPrivate is 1 and matches the rest to questions by encryptId. Each
    // matching answer is passed to setAnswerMsg and unmatched ones are ignored. Example: answers
    // with encryptIds a and b against questions {a} attach only the a answer.
    private void attachAnswers(JSONArray answerArr, HashMap<String, ReplayQAMsg> questionMap) throws JSONException {
        for(int i = 0; i < answerArr.length(); i++) {
            if(answerArr.getJSONObject(i).getInt("isPrivate") == 1) {
                continue;
            }
            String qid = answerArr.getJSONObject(i).getString("encryptId");
            if(questionMap.get(qid) != null){
                questionMap.get(qid).setAnswerMsg(answerArr.getJSONObject(i));
            }
        }
    }

    // Moves the map's pairs into a set ordered by the ReplayQAMsg comparator; pairs that compare
    // equal collapse to one.
    private TreeSet<ReplayQAMsg> buildQaSet(HashMap<String, ReplayQAMsg> qaMsgsMap) {
        TreeSet<ReplayQAMsg> qaSet = new TreeSet<ReplayQAMsg>(new ReplayQAMsg());

        qaSet.addAll(qaMsgsMap.values());
        return qaSet;
    }

    // Returns page changes in array order and appends one page info per element to the caller's
    // list, keeping the two lists the same length.
    private ArrayList<ReplayDrawInterface> buildPageChanges(JSONArray pageChangeArr,
                                      ArrayList<ReplayPageInfo> pageInfoList) throws JSONException {
        ArrayList<ReplayDrawInterface> drawInterfaceList = new ArrayList<>();
        for (int i = 0; i < pageChangeArr.length(); i++) {
            JSONObject pageChangeJObject = pageChangeArr.getJSONObject(i);
            final ReplayPageChange pageChange = new ReplayPageChange(
                    pageChangeJObject, false);
            drawInterfaceList.add(pageChange);
            pageInfoList.add(new ReplayPageInfo(pageChangeJObject));
        }
        return drawInterfaceList;
    }

    // Every ack, errors included, gets createTime here and is posted on whichever thread calls
    // this method, pool workers included.
    private void postAck(LocalTaskAck ack) {
        ack.setTaskId(createTime);
        CCEventBus.getDefault().post(ack);
    }
}
