/*
 * Carries an integer tag in what, which is -99 until set, along with any payload object and a
 * Handler reference. setTag, getTag and getWhat all use the same what field, and getString returns
 * null when no payload is set.
 */
package comm.rendato.app_bluetooth.comm.handler;

public class Message {
    public int what = -99;
    public Object obj = null;
    public Handler target = null;

    public int getWhat() {
        return what;
    }


    public void setTag(int t)
    {
        what = t;
    }

    public void setObject(Object o)
   {
    obj = o;
   }

   public int getTag()
   {
       return what;
   }

    public Object getObject()
    {
        return obj;
    }

    public Handler getHandler()
    {
        return target;
    }

    public String getString()
    {
        if(obj != null)
            return obj.toString();
        else
            return null;
    }
}
