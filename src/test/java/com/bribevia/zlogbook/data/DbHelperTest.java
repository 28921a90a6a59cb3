/*
 * Robolectric checks of DbHelper against the application's database: a set with two catches is
 * stored and read back through getSets, and a message with no sender is stored and then reported
 * by exists.
 */
package com.bribevia.zlogbook.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    @Test
    public void setWithCatchesIsStoredAndReadBack() {
        DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
        SetData set = db.createEmptySet();
        // Only the first catch is added to the in-memory set. The second goes only to the
        // database, yet the read-back set has both, so getSets takes a set's catches from storage.
        set.addFish(db.addFishToSet(FishType.BCAT, 12, set));
        db.addFishToSet(FishType.CAM, 5, set);

        List<SetData> sets = db.getSets();
        assertEquals(1, sets.size());
        SetData read = sets.get(0);
        assertEquals(set.getId(), read.getId());
        assertEquals(SetData.SetState.OPEN, read.getState());
        assertEquals(2, read.getFishes().size());
        assertEquals(FishType.BCAT, read.getFishes().get(0).getCode());
        assertEquals(FishType.CAM, read.getFishes().get(1).getCode());
        // The total weight is the sum of the quantities: 12 + 5 = 17.
        assertEquals(17, read.getTotalWeight());
        db.close();
    }

    @Test
    public void aStoredMessageWithoutSenderIsFoundAgain() {
        DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
        // The message has a null sender and -1 as its last argument. exists must still match it
        // once stored.
        MessageData message = new MessageData("HOLA", 1000, null, -1);
        message.setBuoy("SOS123456");
        assertFalse(db.exists(message));
        db.addMessage(message);
        assertTrue(db.exists(message));
        db.close();
    }
}
