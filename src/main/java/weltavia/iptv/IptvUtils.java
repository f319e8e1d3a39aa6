/*
 * Static helpers covering timing, random bytes, socket buffer sizing, number formatting, threshold
 * specs, simple AWT drawing and JVM queries. The clock uses System.nanoTime, looked up by
 * reflection, and is anchored to a millisecond tick edge once at class load. currentMillis reads
 * that shared clock state, and nextClockTick, getClockResolution and calibratedMillis all build on
 * currentMillis. Threshold strings are turned either into labels or, through parseThresholds, into
 * a flat value/color array that colorForValue reads. paintBuffered shares one lock, one
 * in-progress flag and one off-screen image among all callers.
 */
package weltavia.iptv;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.URLConnection;

public class IptvUtils {
    /**
     * Seeded from the wall clock at class load and shared by every randomBlock call, so successive
     * blocks differ.
     */
    private static java.util.Random random=new java.util.Random(System.currentTimeMillis());
    /**
     * Stays null when the reflective lookup in initClock fails; readNanoTime then returns 0.
     */
    private static java.lang.reflect.Method nanoTimeMethod;
    /**
     * Anchor pair taken by initClock at the same tick edge; these fields and nanoTimeMethod have
     * no initializers, so the static block's values are not overwritten later in class
     * initialization.
     */
    private static long syncMillis,syncNanos;
    /**
     * Cached by getClockResolution; 0 means not yet measured.
     */
    private static int clockResolution=0;

    // Builds a block of pseudo-random bytes in which no pair of consecutive bytes repeats.
    private static byte[] randomBlock() {
        java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream();
        // used[a][b] records that byte b has already followed byte a; each write claims one unused
        // pair, so a block holds at most 65536 bytes.
        boolean[][] used=new boolean[256][256];
        int prev=0;
        for(int i=0;i < 3*256*256;++i) {
            int r=random.nextInt()&0xff;
            // Tries the seven values r to r+6, wrapping past 255, appending each whose pair is
            // still free; prev moves on with every write, so later candidates are checked against
            // the new predecessor.
            for(int j=0;j < 7;++j) {
                int b=(r+j)&0xff;
                if(!used[prev][b]) {
                    out.write(b);
                    used[prev][b]=true;
                    prev=b;
                }
            }
        }
        return out.toByteArray();
    }

    static {
        // Synchronizes the clock once at class load, before any caller can use currentMillis.
        initClock();
    }

    // Estimates the current time below the clock's tick size by counting polls between two ticks.
    public static long calibratedMillis() {
        long m0,m1,m2,ms1,ms2;
        // The first loop spins to the tick after m0, counting polls in ms1; the second counts
        // polls in ms2 over one full tick from m1 to m2.
        for(m0=currentMillis(),ms1=0;(m1=currentMillis())==m0;ms1++);
        for(ms2=0;(m2=currentMillis())==m1;ms2++);

        int step1=(int)(m1-m0);
        int step2=(int)(m2-m1);
        if(step1 > 0 && step2 > 0) {
            // subsamples is the poll count for step1 milliseconds. Example: 16 ms ticks, ms2 of
            // 1600 and ms1 of 400 give subsamples 1600 and an offset of 400*16/1600 = 4, so the
            // result is m1-4, the estimated time at entry.
            int subsamples=step1*(int)ms2/step2;
            if(subsamples > 0) return m1-min(step1,(int)ms1*step1/subsamples);
        }
        // Falls back to the first reading when a step is non-positive or too few polls were
        // counted.
        return m0;
    }

    public static long currentMillis() {
        // Example: syncMillis 1000 with the nano timer 2,500,000 ahead of syncNanos gives 1002.
        return syncNanos != 0? syncMillis+(readNanoTime()-syncNanos)/1000000L : System.currentTimeMillis();
    }

    public static int getReceiveBufferSize(DatagramSocket sock) {
        try {
            // Any failure, including an absent method, yields 0, here and in the three sibling
            // getters.
            return ((Integer)sock.getClass().getMethod("getReceiveBufferSize").invoke(sock)).intValue();
        } catch(Throwable e) { }
        return 0;
    }

    public static int getSendBufferSize(DatagramSocket sock) {
        try {
            return ((Integer)sock.getClass().getMethod("getSendBufferSize").invoke(sock)).intValue();
        } catch(Throwable e) { }
        return 0;
    }

    public static int getReceiveBufferSize(Socket sock) {
        try {
            return ((Integer)sock.getClass().getMethod("getReceiveBufferSize").invoke(sock)).intValue();
        } catch(Throwable e) { }
        return 0;
    }

    public static int getSendBufferSize(Socket sock) {
        try {
            return ((Integer)sock.getClass().getMethod("getSendBufferSize").invoke(sock)).intValue();
        } catch(Throwable e) { }
        return 0;
    }

    public static int getClockResolution() {
        // Measured once; later calls return the cached value.
        if(clockResolution <= 0) {
            int minRes=100;
            // Starts at a tick edge so each of the ten following intervals spans whole ticks; the
            // smallest is kept, limited to between 1 and 100.
            long last=nextClockTick();
            for(int i=0;i < 10;++i) {
                long cur=nextClockTick();
                minRes=min(minRes,(int)(cur-last));
                last=cur;
            }
            clockResolution=max(1,minRes);
        }
        return clockResolution;
    }

    public static byte[] randomBytes(int n) {
        byte[] data=new byte[n];
        // Concatenates as many blocks as needed, copying only the remainder from the last one; n
        // of 0 gives an empty array. Each fresh block is non-empty because its first candidate
        // always finds a free pair.
        for(int i=0;i < data.length;) {
            byte[] rnd=randomBlock();
            int nn=min(data.length-i,rnd.length);
            System.arraycopy(rnd,0,data,i,nn);
            i+=nn;
        }
        return data;
    }

     public static double naturalLog(double v) {
         return Math.log(v);
     }

     public static double log10(double v) {
         return naturalLog(v)/naturalLog(10d);
     }

     public static int max(int a,int b) {
         return a > b? a : b;
     }

     public static long max(long a,long b) {
         return a > b? a : b;
     }

     public static int min(int a,int b) {
         return a < b? a : b;
     }

     public static long min(long a,long b) {
         return a < b? a : b;
     }

     public static double power(double x,double y) {
         return Math.pow(x,y);
     }

     public static int abs(int v) {
         return v < 0? -v : v;
     }

     public static long abs(long v) {
         return v < 0? -v : v;
     }

      public static int randomInt(int modulus) {
          // For a positive modulus the result lies from 0 to modulus-1.
          return (int)(Math.random() * modulus) % modulus;
      }

     public static int[] copyOf(int[] data,int len) {
         int[] result=new int[len];
         // Copies the shorter of the two lengths and leaves extra slots zero, so it both truncates
         // and pads. Example: {1,2,3} with len 5 gives {1,2,3,0,0}.
         System.arraycopy(data,0,result,0,min(data.length,len));
         return result;
     }

     public static byte[] copyOf(byte[] data,int len) {
        byte[] result=new byte[len];
        System.arraycopy(data,0,result,0,min(data.length,len));
        return result;
     }

     public static long[] copyOf(long[] data,int len) {
        long[] result=new long[len];
        System.arraycopy(data,0,result,0,min(data.length,len));
        return result;
     }

      public static String longToString(long v) {
          return new StringBuilder().append(v).toString();
      }

     public static long roundSignificant(long value,int digits) {
         // Example: 123456 with digits 2 has floor(log10) 5, so multiplier 1000; adding 5000 gives
         // 128456, dividing by 10000 gives 12, and the result is 120000.
         long multiplier=(long)power(10,Math.floor(log10(value))-digits);
         // For 0 or negative values log10 yields -Infinity or NaN and the cast gives 0, so the
         // value returns unchanged; the same happens when digits reaches the value's digit count,
         // e.g. 123 with 3.
         if(multiplier > 0L) {
             value+=5*multiplier;
             value/=10*multiplier;
             value*=10*multiplier;
         }
         return value;
     }

     public static String formatWithCommas(long value) {
         StringBuffer result=new StringBuffer();
         boolean neg=value < 0;
         value=abs(value);
         // Emits digits least significant first, with a comma before each third, then reverses; n
         // == 0 forces one pass so 0 prints as "0". Example: -1234567 builds "765,432,1-" and
         // reverses to "-1,234,567".
         for(int n=0;n == 0 || value != 0;value/=10,n++) {
             if(n > 0 && n % 3 == 0) result.append(",");
             result.append((char)('0'+(value % 10)));
         }
         if(neg) result.append("-");
         return result.reverse().toString();
     }

     public static String selectMatchingLabel(String specs,int value) {
         if(specs == null) return "";
         java.util.StringTokenizer tk=new java.util.StringTokenizer(specs,",");
         for(;tk.hasMoreTokens();)
             try {
                 // Each comma-separated entry is a label followed by conditions, and the operator
                 // characters come back as tokens. Entries are tried in order and the first match
                 // wins.
                 java.util.StringTokenizer tk2=new java.util.StringTokenizer(
                     tk.nextToken(),"<>=",true);
                 String label=tk2.nextToken();
                 // An entry without a condition matches any value and so acts as a default.
                 if(!tk2.hasMoreTokens()) return label;
                 boolean less=false,greater=false,equ=false;
                 for(;tk2.hasMoreTokens();) {
                     String tok=tk2.nextToken();
                     // < and > replace each other, but = stays set once seen, so "x<=10" matches
                     // values up to 10. Example: "low<10,mid<100,high" with 50 skips low and
                     // returns mid.
                     if("<".equals(tok)) { less=true; greater=false; }
                     else if(">".equals(tok)) { greater=true; less=false; }
                     else if("=".equals(tok)) equ=true;
                     else {
                         int comp=Integer.parseInt(tok);
                         if((less && value < comp) || (greater && value > comp)
                               || (equ && value == comp)) return label;
                     }
                 }
             } catch(Exception ex) { }
         return "";
     }

      public static Color colorForValue(double value,long[] rgbmap) {
          final int n=rgbmap.length/2;
          // rgbmap holds threshold/RGB pairs and the search expects ascending thresholds. Values
          // above the last threshold take the last color, values within a span between neighbours
          // are interpolated, and anything else, or an empty map, gives white.
          if(n > 0 && value > rgbmap[rgbmap.length-2])
              return new Color((int)rgbmap[rgbmap.length-1]);
          for(int i=0;i < n-1;++i) {
              double v1=rgbmap[i*2+0],v2=rgbmap[i*2+2];
              // Example: map {0,0x000000,100,0xffffff} with value 50 gives fc 0.5 and the color
              // (127,127,127).
              if(value >= v1 && value <= v2)
                  return interpolateColor(v1,v2,value,(int)rgbmap[i*2+1],
                      (int)rgbmap[i*2+3]);
          }
          return Color.white;
      }

      private static Color interpolateColor(double a,double b,double v,int c1,int c2) {
          // fc is the position of v between a and b, from 0 to 1; each channel moves that fraction
          // from c1 toward c2 and is truncated.
          double fc=1d*(v-a)/(b-a);
          int r1=(c1 >> 16)&0xff,g1=(c1 >> 8)&0xff,b1=(c1 >> 0)&0xff;
          int r2=(c2 >> 16)&0xff,g2=(c2 >> 8)&0xff,b2=(c2 >> 0)&0xff;
          return new Color(r1+(int)(fc*(r2-r1)),
              g1+(int)(fc*(g2-g1)),b1+(int)(fc*(b2-b1)));
      }

      public static long[] parseThresholds(String specs) {
          try {
              if(specs != null) {
                  java.util.StringTokenizer tk=new java.util.StringTokenizer(
                      specs,",");
                  int n=tk.countTokens();
                  // Example: "0=ff0000,50=00ff00" gives {0,0xff0000,50,0x00ff00}, the layout
                  // colorForValue reads.
                  long[] rgbmap=new long[n*2];
                  for(int i=0;i < n;++i) {
                      String str=tk.nextToken();
                      int eq=str.indexOf('=');
                      long v=Long.parseLong(str.substring(0,eq));
                      int c=Integer.parseInt(str.substring(eq+1),16);
                      rgbmap[i*2+0]=v;
                      rgbmap[i*2+1]=c;
                  }
                  return rgbmap;
              }
          } catch(Exception e) { }
          return null;
      }

      public static void drawMarker(Graphics g,int x,int y,Color color) {
          // Draws a black plus shape 7 pixels across centred on (x,y), then a 5-pixel plus in
          // color inside it, leaving a one-pixel black border.
          g.setColor(Color.black);
          g.fillRect(x-3,y-1,7,3);
          g.fillRect(x-2,y-2,5,5);
          g.fillRect(x-1,y-3,3,7);
          g.setColor(color);
          g.fillRect(x-2,y-1,5,3);
          g.fillRect(x-1,y-2,3,5);
      }

      // Compares "1.6" with the running Java version digit by digit; true if "1.6" is the higher one.
      public static boolean isJavaOlderThan16() {
          try {
              java.util.StringTokenizer tk=new java.util.StringTokenizer(
                  "1.6",".");
              java.util.StringTokenizer tk2=new java.util.StringTokenizer(
                  System.getProperty("java.version"),".");
              for(;tk.hasMoreTokens();) {
                  // Only the first character of each dotted part is compared, and missing parts of
                  // the running version count as '0'. Example: "1.5.0" differs at 6 against 5 and
                  // gives true; "1.6.0" matches throughout and gives false.
                  char c=tk.nextToken().charAt(0);
                  char c2=tk2.hasMoreTokens()? tk2.nextToken().charAt(0) : '0';
                  if(c > c2) return true;
                  else if(c < c2) return false;
              }
          } catch(Throwable ex) { }
          return false;
      }

     public static String describeJavaVm(boolean detailed) {
         String vendor=getSystemProperty("java.vendor","");
         String vendorComp=vendor.toLowerCase();
         String trunc="";
         // Without detail, two recognised vendor substrings are abbreviated and any other vendor
         // leaves the prefix empty, so the result then starts with a space.
         if(detailed) trunc=vendor;
         else if(vendorComp.indexOf("microsoft") >= 0) trunc="MS";
         else if(vendorComp.indexOf("sun") >= 0) trunc="Sun";
         return trunc+" Java "+getSystemProperty("java.version","?");
     }

     public static String getSystemProperty(String prop,String defval) {
         return System.getProperty(prop,defval);
     }

     private static long readNanoTime() {
         if(nanoTimeMethod != null)
             try {
                 return ((Long)nanoTimeMethod.invoke(null)).longValue();
             } catch(Throwable cause) {
             }
         return 0;
     }

     public static void sleepMillis(long millis) {
         try {
             // Non-positive durations return at once; an interruption ends the sleep silently.
             if(millis > 0) Thread.sleep(millis);
         } catch(Exception ex) { }
     }

     public static URLConnection disableCaching(URLConnection conn) {
         // Returns the same connection so the call can be chained.
         conn.setUseCaches(false);
         conn.setRequestProperty("Cache-Control","no-cache");
         return conn;
     }

     public static void setReceiveBufferSize(Socket sock,int size) {
         // Only ever raises the size; since the reflective getter gives 0 on failure, any positive
         // size is then attempted. Errors are ignored here and in the three sibling setters.
         if(size > getReceiveBufferSize(sock))
             try {
                 sock.getClass().getMethod("setReceiveBufferSize",new Class[] { int.class }).invoke(sock,new Object[] { new Integer(size) });
             } catch(Throwable e) { }
     }

     public static void setSendBufferSize(Socket sock,int size) {
         if(size > getSendBufferSize(sock))
             try {
                 sock.getClass().getMethod("setSendBufferSize",new Class[] { int.class }).invoke(sock,new Object[] { new Integer(size) });
             } catch(Throwable e) { }
     }

     public static void setReceiveBufferSize(DatagramSocket sock,int size) {
         if(size > getReceiveBufferSize(sock))
             try {
                 sock.getClass().getMethod("setReceiveBufferSize",new Class[] { int.class }).invoke(sock,new Object[] { new Integer(size) });
             } catch(Throwable e) { }
     }

     public static void setSendBufferSize(DatagramSocket sock,int size) {
         if(size > getSendBufferSize(sock))
             try {
                 sock.getClass().getMethod("setSendBufferSize",new Class[] { int.class }).invoke(sock,new Object[] { new Integer(size) });
             } catch(Throwable e) { }
     }

     public static byte[] toBytes(String line) {
         if(line != null) {
             byte[] data=new byte[line.length()];
             // This String method keeps the low eight bits of each char, giving one byte per char.
             line.getBytes(0,data.length,data,0);
             return data;
         }
         return null;
     }

     public static String replaceAllOccurrences(String str,String old,String repl) {
         int remainingReps=10;
         // Each pass searches from the start again, so text brought in by repl can itself be
         // replaced; at most ten replacements happen. Example: "a.b.c" with "." and "," gives
         // "a,b,c".
         for(int idx=0;remainingReps > 0 && (idx=str.indexOf(old)) >= 0;--remainingReps)
             str=str.substring(0,idx)+repl+str.substring(idx+old.length());
         return str;
     }

     public static long nextClockTick() {
         long m1=currentMillis();
         long m2;
         while((m2=currentMillis()) == m1);
         return m2;
     }

     private static void initClock() {
         try {
             nanoTimeMethod=System.class.getMethod("nanoTime");
         } catch(Throwable cause) {
         }
         long m1=currentMillis();
         long m2;
         while((m2=currentMillis()) == m1);
         // A 0 reading, as when nanoTime was not found, keeps currentMillis on the wall clock.
         syncNanos=readNanoTime();
         syncMillis=m2;
     }

     /**
      * Shared by all components: one lock, one in-progress flag and one off-screen image that is
      * only replaced when too small.
      */
     private static Object paintLock=new Object();
     private static boolean painting=false;
     private static java.awt.Image offscreenImage;

     /**
     * Simulates double buffering.
     */
     public static boolean paintBuffered(Component c,Graphics g) {
         synchronized(paintLock) {
             // Returns true only when painting is already under way on this lock, as when c.paint
             // calls back in on the same thread; every other path returns false.
             if(painting) return true;
             try {
                 painting=true;
                 Rectangle bounds=new Rectangle(c.size());
                 Rectangle gr=g.getClipRect();
                 if(gr != null && gr.width > 0 && gr.height > 0)
                     bounds.intersection(gr);
                 java.awt.Image buffer=offscreenImage;
                 // A new image is made when none exists or the current one is too small, and is
                 // kept for later calls.
                 if(buffer == null || bounds.width > buffer.getWidth(null) ||
                         bounds.height > buffer.getHeight(null)) {
                     buffer=c.createImage(bounds.width,bounds.height);
                     offscreenImage=buffer;
                 }
                 Graphics bg=buffer.getGraphics();
                 bg.translate(-bounds.x,-bounds.y);
                 bg.clipRect(bounds.x,bounds.y,bounds.width,bounds.height);
                 bg.setColor(c.getBackground());
                 bg.fillRect(0,0,bounds.width,bounds.height);
                 // Copies color and font from the target so c.paint draws into the buffer as it
                 // would on g.
                 bg.setColor(g.getColor());
                 bg.setFont(g.getFont());
                 c.paint(bg);
                 g.drawImage(buffer,bounds.x,bounds.y,bounds.width,bounds.height,
                     0,0,bounds.width,bounds.height,null);
                 bg.dispose();
             } catch(Exception ex) {
                 // Dropping the cached image makes the next call allocate a fresh one; the error
                 // text is drawn in red on the real graphics.
                 offscreenImage=null;
                 ex.printStackTrace();
                 int h=g.getFontMetrics().getHeight();
                 g.setColor(Color.red);
                 g.drawString(ex.toString(),2,h);
                 return false;
             } finally {
                 // Cleared on every path so a failed paint does not block later ones.
                 painting=false;
             }
         }
         return false;
     }
}
