/*
 * Mutable holder of a widget's public fields of int, boolean, float, String, array and
 * SpriteDescriptor types. The constructor sets only the identity and four starting values. Every
 * other field keeps the Java default of 0, false or null until other code assigns it.
 */
package obmedex.widget;

public final class WidgetState {

  /**
   * The only final field, fixed by the constructor. It differs from the mutable widgetIntA below
   * only in letter case, so the two are easy to confuse.
   */
  public final int widgetInta;

  public int widgetIntA;

  public int widgetIntA0;

  public String widgetTextB;

  public int widgetIntB0;

  public boolean widgetFlagC;

  public int widgetIntC0;

  public boolean widgetFlagD;

  public int widgetIntD0;

  public String widgetTextE;

  public int widgetIntE0;

  public int widgetIntF;

  public int widgetIntF0;

  public boolean widgetFlagG;

  public int widgetIntG0;

  public boolean widgetFlagH;

  public int widgetIntH0;

  public boolean widgetFlagI;

  public float widgetFloatI0;

  /**
   * widgetIntsJ and every other array field start as null, since the constructor assigns none of
   * them.
   */
  public int[] widgetIntsJ;

  public int widgetIntJ0;

  public int[] widgetIntsK;

  public int widgetIntK0;

  public int[] widgetIntsL;

  public float widgetFloatL0;

  public int widgetIntM;

  public int widgetIntM0;

  public boolean widgetFlagN;

  public boolean widgetFlagN0;

  /**
   * widgetIntO starts at 0, while the similarly named widgetIntO0, declared last, starts at 10.
   */
  public int widgetIntO;

  public int widgetIntP;

  public int widgetIntP0;

  public boolean widgetFlagQ;

  public float widgetFloatQ0;

  public boolean widgetFlagR;

  public int widgetIntR0;

  public int[] widgetIntsS;

  public String widgetTextS0;

  public int[] widgetIntsT;

  public String widgetTextT0;

  public boolean widgetFlagU;

  public int widgetIntU0;

  public boolean widgetFlagV;

  public boolean widgetFlagW;

  public boolean widgetFlagX;

  public int widgetIntY;

  public int widgetIntZ;

  public short[] widgetShortsa0;

  public int widgetIntb;

  public short[] widgetShortsb0;

  public int widgetIntc;

  public SpriteDescriptor[] widgetSpritesc0;

  public int widgetIntd;

  public short[] widgetShortsd0;

  public int widgetInte;

  public short[] widgetShortse0;

  public int widgetIntf;

  public int widgetIntf0;

  public int widgetIntg;

  public boolean widgetFlagg0;

  public int widgetInth;

  public boolean widgetFlagh0;

  public int widgetInti;

  public boolean widgetFlagi0;

  public int widgetIntj;

  public int widgetIntj0;

  public int[] widgetIntsk;

  public int widgetIntk0;

  public int[] widgetIntsl;

  public int widgetIntl0;

  public int[][] widgetGridm;

  public int widgetIntm0;

  public boolean widgetFlagn;

  public boolean widgetFlagn0;

  public String widgetTexto;

  public boolean widgetFlago0;

  public String widgetTextp;

  public boolean widgetFlagp0;

  public String[] widgetTextsq;

  public float widgetFloatq0;

  public boolean widgetFlagr;

  public String widgetTextr0;

  public int widgetInts;

  public boolean widgetFlags0;

  public int widgetIntt;

  public boolean widgetFlagt0;

  public int widgetIntu;

  public float widgetFloatu0;

  public int widgetIntv;

  public SpriteDescriptor widgetSpritev0;

  public int widgetIntw;

  public SpriteDescriptor widgetSpritew0;

  public int widgetIntx;

  public int widgetIntx0;

  public String widgetTexty;

  public int widgetInty0;

  public int[] widgetIntsz;

  public int widgetIntz0;

  public int widgetIntO0;

  /**
   * Starts widgetFloatq0 and widgetFloatu0 at 1.0, widgetFlagt0 at true and widgetIntO0 at 10
   * instead of their defaults. The identity is not checked, so any int is accepted.
   */
  public WidgetState(int identity) {
    this.widgetFloatq0 = 1.0F;
    this.widgetFlagt0 = true;
    this.widgetFloatu0 = 1.0F;
    this.widgetIntO0 = 10;
    this.widgetInta = identity;
  }
}
