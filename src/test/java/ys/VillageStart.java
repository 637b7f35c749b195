package ys;

import org.junit.Before;

/** Tests that begin each case with a new game in the village. */
public abstract class VillageStart {
    protected Phone phone;

    /**
     * A new phone and a new game for every case, so nothing one case changes reaches the next.
     */
    @Before
    public void village() throws Exception {
        phone = Phone.start();
        phone.newGame();
    }
}
