/*
 * Holds one motion step: an id, a linear and angular pair, a time and a type. Frames order by
 * ascending id, so a list of them can be sorted into sequence. The message classes pack linear,
 * angular, time and type, and none of their packbytes methods writes id.
 */
package rendato.acattsandroidsdkdemo;

public class MotionFrame implements Comparable<MotionFrame> {

    int id;
    int linear; //Liniar is the Magnitude in polar
    int angular;//Angular is the Direction in Polar
    int time;
    int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Uses relational tests instead of subtracting ids, so extreme ids cannot overflow the result.
     * Equal ids return 0.
     */
    @Override
    public int compareTo(MotionFrame o) {
        if (this.getId() > o.getId()) {
            return 1;
        } else {
            if (this.getId() < o.getId()) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * setVelocity, setPosition and setPoint all write the same linear and angular fields, so
     * whichever is called last wins.
     */
    public void setVelocity(int vx, int vy) {
        linear = vx;
        angular = vy;
    }

    public void setPosition(int mag, int angle) {
        linear = mag;
        angular = angle;
    }

    public void setPoint(int x, int y) {
        linear = x;
        angular = y;
    }

    public int getLinear() {
        return linear;
    }

    public void setLinear(int f) {
        linear = f;
    }

    public int getAngular() {
        return angular;
    }

    public void setAngular(int f) {
        angular = f;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int r) {
        time = r;
    }
}
