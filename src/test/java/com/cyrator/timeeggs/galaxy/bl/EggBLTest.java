/*
 * Tests the egg flows against the API server from ServerTest: creating an egg with an uploaded
 * photo, adding a bag, listing bags and the user's eggs, liking, posting and replying. newEgg
 * builds on ServerTest.shanghaiEgg and puts a temporary JPEG into the first bag, and AccountBLTest
 * uses it as well. Bags, posts and the egg list address an egg by the access_token that the create
 * response returns, while the like and likers tasks take its numeric tg_id. Each test signs up a
 * fresh account first, so that account's lists start empty.
 */
package com.cyrator.timeeggs.galaxy.bl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggPostBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTPost;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTPostreply;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;

import org.junit.Test;

import java.util.ArrayList;

/** Eggs, bags, likes, posts and replies through TimeeggBL/TimeeggPostBL to the stand-in server. */
public class EggBLTest extends ServerTest {

    /** The shared egg with one photo in its first bag. */
    public static JTTimeegg newEgg(String title, boolean isPublic) throws Exception {
        // photo() writes a new temp file on each call, so every egg gets its own local path.
        JTTimeegg egg = shanghaiEgg(title, isPublic);
        ArrayList<String> photos = new ArrayList<>();
        photos.add(photo().getPath());
        // The image check at the end of the first test relies on this path being uploaded when the
        // egg is created.
        egg.getFirstBag().setPhotoesLocalPath(photos);
        return egg;
    }

    @Test
    public void createAnEggAddABagAndListItBack() throws Exception {
        int me = signupAndLogin("13900000001");
        JTResponse created = run(new TimeeggBL.CreateTimeEggTask(newEgg("first egg", true)));
        assertTrue(created.msg, created.success);
        String token = created.data.getString("access_token");

        JTTimebag bag = new JTTimebag();
        bag.setContent("second visit");
        bag.setTimebag_time(1537000000L);
        assertTrue(run(new TimeeggBL.AddBagTask(bag, token)).success);

        ArrayList<Object> bags = runList(new TimeeggBL.GetTimeEggBagListTask(token));
        // Two bags: the first one made along with the egg, plus the one just added.
        assertEquals(2, bags.size());
        ArrayList<Object> mine = runList(new TimeeggBL.GetMyTimeEggListTask(me));
        // The account is new, so its egg list holds just the egg created above.
        assertEquals(1, mine.size());
        JTTimeegg listed = (JTTimeegg) mine.get(0);
        assertEquals("first egg", listed.getTitle());
        assertEquals(token, listed.getAccess_token());
        // Element 0 is taken as the creation's first bag; its image comes back as a URL on the
        // server's port 18443, which shows that the local photo was uploaded.
        assertTrue(((JTTimebag) bags.get(0)).getImages().get(0).startsWith("https://127.0.0.1:18443/"));
    }

    @Test
    public void likeThenPostAndReply() throws Exception {
        int me = signupAndLogin("13900000002");
        JTResponse created = run(new TimeeggBL.CreateTimeEggTask(newEgg("liked egg", true)));
        String token = created.data.getString("access_token");
        // tg_id is the numeric id that the like and likers tasks take, while posts go by the
        // token.
        int tgId = created.data.getInt("tg_id");

        assertTrue(run(new TimeeggBL.LikeTEGTask(tgId, true)).success);
        ArrayList<Object> likers = runList(new TimeeggBL.FetchLikersTask(tgId));
        // The like was made in this account's session, so it is expected as the first liker.
        assertEquals(me, ((JTUser) likers.get(0)).getUser_id());

        assertTrue(run(new TimeeggPostBL.AddPostTask(token, "what a view")).success);
        JTPost post = (JTPost) runList(new TimeeggPostBL.GetTimeEggPostListTask(token)).get(0);
        assertEquals("what a view", post.getContent());
        // The reply targets the post by the id read back from the server's list.
        assertTrue(run(new TimeeggPostBL.AddReplyTask(new JTPostreply(post.getPost_id(), 0, "thanks"))).success);
        // The posts are fetched again so that the reply checked is the one the server returns with
        // the post.
        post = (JTPost) runList(new TimeeggPostBL.GetTimeEggPostListTask(token)).get(0);
        assertEquals("thanks", post.getReplies().get(0).getContent());
    }
}
