/*
 * Steers a robot that circles its opponent and aims using firing angles it has recorded. Each scan
 * locks the radar on the enemy and moves roughly at right angles to it. When the enemy's energy
 * drops, the robot picks a new random speed; onBulletHit removes our own hits from that energy.
 * Each scan also launches a Wave, which is tested every tick; once it reaches the enemy, it stores
 * the angle it observed in the bin chosen at launch. To aim, the robot uses the angle of the
 * nearest stored point in the current bin, with older points penalized.
 */
package ntc;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import robocode.AdvancedRobot;
import robocode.BulletHitEvent;
import robocode.Condition;
import robocode.HitWallEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/*
 * 
 * NTC Cannon
 * A simple opponent scanning and cannon
 * 
 */
public class Cannon extends AdvancedRobot {
    
    /**
     * Last seen enemy energy; a drop between scans is read as the enemy firing.
     */
    static double enemyEnergy;
    /**
     * Its sign picks forward or backward; its magnitude plus 2 becomes the max velocity after an
     * energy drop.
     */
    static double dir = 1;
    
    private final static int HBINS = 100;
    private final static double BP = 2.4;
    private final static Point2D.Double center = new Point2D.Double(400,300);
    private final static Point2D.Double enemyPos = new Point2D.Double();
    /**
     * Each bin holds double[4] points: the observed angle at index 0, then the three features.
     */
    private final static ArrayList<double[]>[] dc = new ArrayList[HBINS];
    static {
        for(int i = HBINS-1; i >= 0; i--) {
            dc[i] = new ArrayList<>();
        }
    }
    private static double latVel;
    private static double lastEnemyVel;
    
    @Override
    public void run() {
        setColors(Color.WHITE, Color.RED, Color.GRAY);
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        while(true) {
            // Spins the radar until an enemy is seen; onScannedRobot then narrows it to a lock.
            turnRadarRightRadians(Double.POSITIVE_INFINITY);
        }
    }

    @Override
    public void onScannedRobot(ScannedRobotEvent e) {
        //aquire targeting systems
        double absBearing;
        double dist;
        double[] dataPoint = new double[4];
        // Doubling the radar offset overshoots the enemy, so the radar keeps sweeping across it.
        // The body turns to the enemy's side, angled by 0.5 radians toward or away depending on
        // whether the distance is above 170 and on dir.
        setTurnRadarRightRadians(Utils.normalRelativeAngle(
                (absBearing = e.getBearingRadians() + getHeadingRadians()) -
                getRadarHeadingRadians())*2);
        //movement processing
        setTurnRightRadians(Utils.normalRelativeAngle(e.getBearingRadians() +
                Math.PI/2 - .5*Math.signum(Math.round((dist = e.getDistance()) - 170)*dir)));
        // The left side is read before the assignment, so old energy is compared with new. For
        // example, 100 then 97.6 picks dir in [-8, 9) times the old sign.
        if (enemyEnergy > (enemyEnergy = e.getEnergy())) {
            setMaxVelocity(Math.abs((dir = (Math.random()*17 - 8)*Math.signum(dir))) + 2);
        }
        setAhead(dir*Double.POSITIVE_INFINITY);
        //enemy gun processing
        enemyPos.setLocation(getX() + Math.sin(absBearing)*dist,
                getY() + Math.cos(absBearing)*dist);
        
        Wave wave = new Wave();
        addCustomEvent(wave);
        wave.firePos = new Point2D.Double(getX(), getY());
        wave.absBearing = absBearing;
        //dataPoint[0] is the GFI
        //Lateral Velocity
        dataPoint[1] = (((e.getVelocity() == 0) ? 0 : (latVel = Math.sin(e.getHeadingRadians() - absBearing)*e.getVelocity())) + 8)*6.1875;
        // dataPoint[1] maps lateral velocity from -8..8 onto 0..99. A stopped enemy gives 49.5 and
        // leaves latVel unchanged, so wave.dir keeps its last sign. dataPoint[2] rises when the
        // enemy slows down.
        wave.bin = dc[
                (int)(.4*dataPoint[1]
                    //Advancing Velocity
                    + .3*(dataPoint[2] = ((Math.abs(lastEnemyVel) -
                    Math.abs((lastEnemyVel = e.getVelocity()))) + 16)*3.09375)
                    //Distance to Center
                    + .3*(dataPoint[3] = center.distanceSq(enemyPos)*
                    0.0004391256520350591)
                )];
        wave.dataPoint = dataPoint;
        wave.dir = Math.signum(latVel);
        //nearest neighbour over the bin's data points, favouring the most recent ones
        double GF = 0;
        double bestDist = Double.POSITIVE_INFINITY;
        // With an empty bin the loop never runs and GF stays 0, which aims straight at the enemy.
        double[][] points = wave.bin.toArray(new double[][]{null});
        int size = wave.bin.size();
        double[] tmpPoint;
        double tmpDist;
        for(int i = size-1; i >= 0; i--) {
            // Cloning keeps the subtractions below from changing the stored points.
            tmpPoint = points[i].clone();
            tmpDist = (tmpPoint[1] -= dataPoint[1])*tmpPoint[1];
            tmpDist += (tmpPoint[2] -= dataPoint[2])*tmpPoint[2];
            tmpDist += (tmpPoint[3] -= dataPoint[3])*tmpPoint[3];
            // The squared distance is multiplied by age rank: the newest point by 1, the one
            // before by 2, and so on.
            if (tmpDist*(size-i) < bestDist) {
                GF = tmpPoint[0];
                bestDist = tmpDist*(size-i);
            }
        }
        // Stored angles were multiplied by the lateral sign, so multiplying by wave.dir mirrors
        // them to the enemy's current side.
        setTurnGunRightRadians(Utils.normalRelativeAngle(absBearing - getGunHeadingRadians() + (wave.dir*GF)));
        setFire(BP);
    }

    /**
     * Prevents the next scan from treating our hit as an enemy shot.
     */
    @Override
    public void onBulletHit(BulletHitEvent e) {
        //damage dealt by a bullet of power BP
        enemyEnergy -= Rules.getBulletDamage(BP);
    }

    @Override
    public void onHitWall(HitWallEvent e) {
        // The flipped sign is also kept when the next random speed is picked.
        dir = - dir;
    }

    /**
     * test is polled every tick and always returns false; it only records a point and then removes
     * itself.
     */
    class Wave extends Condition {
        
        Point2D.Double firePos;
        double[] dataPoint;
        ArrayList<double[]> bin;
        double absBearing;
        /**
         * Wave radius, increased by the bullet speed on each test.
         */
        double dist;
        double dir;
        
        @Override
        public boolean test() {
            //advance by the speed of a bullet of power BP
            if(enemyPos.distance(firePos) < (dist+=Rules.getBulletSpeed(BP))) {
            // Stores the bearing change since firing, times the lateral sign, and adds the point
            // to its bin.
            dataPoint[0] = Utils.normalRelativeAngle(Math.atan2(
                    enemyPos.getX() - firePos.getX(),enemyPos.getY() -
                    firePos.getY()) - absBearing)*dir;
            bin.add(dataPoint);
            removeCustomEvent(this);
            }
            return false;
        }
        
    }
}
