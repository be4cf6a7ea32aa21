/*
 * Creates an egg through the server task, copies the server-assigned token and id into the local
 * object, and opens TEGDetail2Activity with that object. The date is checked both before and after
 * the bags load; it is expected to read "2018-09-14" both times.
 */
package com.cyrator.timeeggs.galaxy.timeegg;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** TEGDetail2Activity from its intent, with an egg just built on the device (tg_time a date string). */
public class EggDetail2Test extends EggScreens {

    @Test
    public void showsAnEggJustCreatedHereWithItsDateAndBags() throws Exception {
        signupAndLogin("13900000651");
        JTTimeegg egg = newEgg("fresh egg", true);
        JTResponse created = run(new TimeeggBL.CreateTimeEggTask(egg));
        // This screen is given the egg object, not a token, so the server's token and id are
        // copied into it first.
        egg.setAccess_token(created.data.getString("access_token"));
        egg.setTg_id(created.data.getInt("tg_id"));

        TEGDetail2Activity.startActivity(caller(), egg);
        TEGDetail2Activity screen = EggDetailTest.open(TEGDetail2Activity.class);
        TextView date = screen.findViewById(R.id.teg_createdt);
        assertEquals("2018-09-14", date.getText().toString());
        RecyclerView bags = screen.findViewById(R.id.bag_list_view_recycler);
        await(() -> bags.getAdapter() != null && bags.getAdapter().getItemCount() > 0);
        // Checked again after the bags arrive, so that loading them does not change the shown
        // date.
        assertEquals("2018-09-14", date.getText().toString());
    }
}
