/*
 * Puts a meteor on each side of the UFO in turn and checks that a hit costs one energy and pushes
 * the UFO away from the meteor. The first meteor, offset by -12, splashes at +halfWidth and
 * +halfHeight, as code 3 sets. The second, offset by 12, splashes at the negated offsets, as code
 * 0 sets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MeteorHitTest {

    @Test
    public void aHitCostsOneCellSplashesOnTheStruckCornerAndPushesTheUfoAway() {
        Play.toMenu();
        Play.newGame();
        Play.holdLoop();
        Play.calmMeteors();
        Play.ufoAt(60, 80);
        Meteor left = Play.meteorOnUfo(-12);
        Play.go();
        Play.waitFor("the hit", () -> UfoCanvas.energy == 4, 1000);
        assertTrue(left.state >= 2);
        assertEquals(Meteor.halfWidth, left.offsetX);
        assertEquals(Meteor.halfHeight, left.offsetY);
        Play.sleep(400);
        assertTrue(UfoCanvas.playerX > 75);
        // The splash runs until the meteor reaches state 14 and is replaced in slot 0.
        Play.waitFor("the splash's end", () -> UfoCanvas.meteors[0] != left, 2000);
        assertEquals(14, left.state);

        Play.holdLoop();
        Play.ufoAt(110, 80);
        Meteor right = Play.meteorOnUfo(12);
        Play.go();
        Play.waitFor("the hit", () -> UfoCanvas.energy == 3, 1000);
        assertEquals(-Meteor.halfWidth, right.offsetX);
        assertEquals(-Meteor.halfHeight, right.offsetY);
        Play.sleep(400);
        assertTrue(UfoCanvas.playerX < 95);
        assertEquals(0, UfoCanvas.state);
    }
}
