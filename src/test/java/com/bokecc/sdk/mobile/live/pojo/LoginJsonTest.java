package com.bokecc.sdk.mobile.live.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginJsonTest {

    private static final String LOGIN = "{\"success\":true,\"msg\":\"\",\"datas\":{"
            + "\"room\":{\"id\":\"R1\",\"name\":\"Room\",\"desc\":\"d\",\"playPass\":\"\",\"delayTime\":0,\"openMarquee\":1},"
            + "\"template\":{\"type\":\"5\",\"name\":\"t\",\"desc\":\"\",\"pdfView\":\"1\",\"chatView\":\"0\",\"qaView\":\"1\",\"status\":\"1\"},"
            + "\"viewer\":{\"id\":\"V1\",\"name\":\"Tom\",\"key\":\"K1\",\"marquee\":"
            + JSONObject.quote("{\"loop\":-1,\"type\":\"text\",\"text\":{\"content\":\"Tom\",\"font_size\":20},"
            + "\"action\":[{\"duration\":4,\"start\":{\"xpos\":0.3,\"ypos\":0,\"alpha\":0.5},\"end\":{\"xpos\":1,\"ypos\":0.4,\"alpha\":1}}]}")
            + "},\"publishInfo\":{\"isMobileDeviceType\":true,\"resolution\":\"1280*720\"},"
            + "\"pusherNode\":{\"primary\":\"socket.live-service.example:8443\"}}}";

    @Test
    public void loginAnswerParsesIntoTheLoginObjects() throws Exception {
        JSONObject datas = new JSONObject(LOGIN).getJSONObject("datas");
        TemplateInfo template = new TemplateInfo(datas.getJSONObject("template"));
        RoomInfo room = new RoomInfo(datas.getJSONObject("room"));
        Viewer viewer = new Viewer(datas.getJSONObject("viewer"));
        PublishInfo publish = new PublishInfo(datas.getJSONObject("publishInfo"));

        assertEquals("0", template.getChatView());
        assertEquals("R1", room.getId());
        assertEquals(1, room.getDocumentDisplayMode());
        assertEquals(1, room.getShowUserCount());
        assertEquals("", viewer.getGroupId());
        assertEquals("1280*720", publish.getResolution());

        Marquee marquee = viewer.getMarquee();
        assertEquals(-1, marquee.getLoop());
        MarqueeAction action = marquee.getAction().get(0);
        assertEquals(4, action.getDuration());
        assertEquals(0.3f, action.getStart().getXpos(), 1e-6);
        assertEquals(1f, action.getEnd().getAlpha(), 1e-6);

        // the marquee travels as a Serializable intent extra
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(marquee);
        Marquee copy = (Marquee) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(0.4f, copy.getAction().get(0).getEnd().getYpos(), 1e-6);

        // the empty room of the offline path has the JSON constructor's defaults
        assertEquals(1, new RoomInfo().getShowUserCount());
        assertEquals("", new RoomInfo().getEstimateStartTime());
    }

    @Test
    public void viewerWithoutMarqueeAndAMalformedViewer() throws Exception {
        assertNull(new Viewer(new JSONObject("{\"id\":\"V2\",\"name\":\"Ann\",\"key\":\"K2\"}")).getMarquee());
        assertNull(new Viewer(new JSONObject("{\"id\":\"V2\",\"name\":\"Ann\",\"key\":\"K2\",\"marquee\":\"\"}")).getMarquee());
        try {
            new Viewer(new JSONObject("{\"id\":\"V3\",\"name\":\"Bob\"}"));
            fail("a viewer without key must not parse");
        } catch (JSONException expected) {
            assertTrue(expected.getMessage().contains("key"));
        }
    }
}
