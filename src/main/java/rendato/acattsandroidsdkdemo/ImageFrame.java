/*
 * Holds an id, frame and rate for one image frame, and orders frames by id alone, so sorting a
 * list of them arranges it by ascending id. Frames with equal ids compare as equal whatever their
 * frame and rate values.
 */
package rendato.acattsandroidsdkdemo;

public class ImageFrame  implements Comparable<ImageFrame>{

    int id;
    int frame;
    int rate;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    public int getFrame() {
        return frame;
    }

    public void setFrame(int f) {
        this.frame = f;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int r) {
        this.rate = r;
    }

    @Override
    public int compareTo(ImageFrame o) {
      if (this.getId() > o.getId()) {
        return 1;
      } else if (this.getId() < o.getId()) {
        return -1;
      } else {
        return 0;
      }
    }
}
