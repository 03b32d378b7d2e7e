/*
 * Runs three real Robocode battles of ntc.Cannon against sample robots once, before any test, and
 * each test then checks figures gathered during those battles. Each Battle registers itself as a
 * listener, runs its battle to completion and unregisters, so its fields are filled before its
 * constructor returns. onTurnEnded samples every turn snapshot, and onBattleCompleted records how
 * often Cannon placed first.
 */
package ntc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.util.Utils;

/*
 * Real battles of ntc.Cannon in the Robocode home that the build lays out in target/robocode.
 */
public class CannonTest {

    static Battle duck, walls, fire;

    @BeforeClass
    public static void fight() {
        RobocodeEngine engine = new RobocodeEngine(new File("target/robocode"));
        duck = new Battle(engine, "sample.SittingDuck", 5);
        walls = new Battle(engine, "sample.Walls", 6);
        fire = new Battle(engine, "sample.Fire", 8);
        // The engine is closed only after all three battles, since they share it.
        engine.close();
    }

    @Test
    public void killsWithItsColoursAndPower() {
        assertEquals(5, duck.firsts);
        assertEquals(Color.WHITE.getRGB(), duck.colours[0]);
        assertEquals(Color.RED.getRGB(), duck.colours[1]);
        assertEquals(Color.GRAY.getRGB(), duck.colours[2]);
        // powers is a set, so this holds only if every Cannon bullet used power 2.4.
        assertEquals("[2.4]", duck.powers.toString());
    }

    @Test
    public void learningGunLeadsWalls() {
        // Head-on aim leads Walls by 3-6 degrees on average, the learned aim by 15-22.
        assertTrue("lead " + walls.lead(), walls.lead() > 10);
        assertTrue("firsts " + walls.firsts, walls.firsts >= 4);
    }

    @Test
    public void keepsMovingAndTakesANewSpeedOnAShot() {
        // Moving in 99% of the turns; without the reversal on a wall hit, 60%.
        double moving = duck.moving + walls.moving + fire.moving;
        double turns = duck.turns + walls.turns + fire.turns;
        assertTrue("moving " + moving / turns, moving / turns > .85);
        assertTrue("slow turns " + fire.slow, fire.slow > 0);
    }

    @Test
    public void ownHitsAreNotReadAsShots() {
        // SittingDuck never fires, so any slow turn here would come from Cannon taking a hit on
        // itself as an enemy shot.
        assertEquals(0, duck.slow);
    }

    static class Battle extends BattleAdaptor {
        int firsts, slow;
        double turns, moving, leadSum, leadCount, lastSpeed;
        boolean rammed;
        int[] colours;
        Set<Double> powers = new HashSet<>();
        Set<Integer> bullets = new HashSet<>();

        Battle(RobocodeEngine engine, String enemy, int rounds) {
            engine.addBattleListener(this);
            // Listing ntc.Cannon ahead of the enemy is what the index 0 lookups below rely on, and
            // true waits until the battle ends.
            engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600),
                    engine.getLocalRepository("ntc.Cannon*," + enemy)), true);
            engine.removeBattleListener(this);
        }

        double lead() {
            // The mean lead is in radians and is turned into degrees; with no counted bullets it
            // is 0/0, which is NaN.
            return Math.toDegrees(leadSum / leadCount);
        }

        @Override
        public void onTurnEnded(TurnEndedEvent e) {
            ITurnSnapshot t = e.getTurnSnapshot();
            IRobotSnapshot me = t.getRobots()[0], enemy = t.getRobots()[1];
            // Overwritten on every turn, so the colours of the last turn remain.
            colours = new int[] {me.getBodyColor(), me.getGunColor(), me.getRadarColor()};
            for (IBulletSnapshot b : t.getBullets()) {
                // Bullet ids start again each round, so the key adds the round, for example round
                // 2 bullet 7 gives 20007; add returns false for a bullet already seen, so each
                // bullet counts once.
                if (b.getOwnerIndex() == 0 && bullets.add(t.getRound() * 10000 + b.getBulletId())) {
                    powers.add(b.getPower());
                    if (t.getRound() > 0) {
                        // Robocode headings run clockwise from north, hence atan2 of dx then dy.
                        leadSum += Math.abs(Utils.normalRelativeAngle(b.getHeading() -
                                Math.atan2(enemy.getX() - b.getX(), enemy.getY() - b.getY())));
                        leadCount++;
                    }
                }
            }
            double speed = Math.abs(me.getVelocity());
            // Cleared on the first turns of every round, then kept set for the rest of that round.
            rammed = t.getTurn() > 1 && (rammed || me.getState().isHitRobot());
            if (t.getTurn() > 30 && me.getState().isAlive() && enemy.getState().isAlive()) {
                turns++;
                moving += speed > 0 ? 1 : 0;
                // Only a new max velocity, taken on a read shot, holds the speed steady below 8.
                // A ram drops the enemy's energy too, so a round stops counting at its first ram.
                slow += !rammed && speed > 0 && speed < 8 && speed == lastSpeed ? 1 : 0;
            }
            // Set even on skipped turns, so it always holds the previous turn's speed.
            lastSpeed = speed;
        }

        @Override
        public void onBattleCompleted(BattleCompletedEvent e) {
            firsts = e.getIndexedResults()[0].getFirsts();
        }
    }
}
