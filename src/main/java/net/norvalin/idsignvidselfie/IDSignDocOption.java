/*
 * Holds capture settings for one document kind: a required aspect ratio and DPI, plus boxed tuning
 * values that stay null until set. The two factories build presets of 1.6 at 300 dpi and 1.36 at
 * 400 dpi.
 */
package net.norvalin.idsignvidselfie;

public class IDSignDocOption {

  double aspectRatio;
  int dpi;
  Integer timeBeforeManualSnap;
  Boolean enableManualSnapMode;
  Integer failuresToRequestFocus;
  
  //fields for tuning
  Double movementTolerance ;
  Integer movementSampleRate;
  Integer detectionsToGo ;
  Integer exposureCompensation ;


  IDSignDocOption(double aspectRatio, int dpi) {
    this.aspectRatio = aspectRatio;
    this.dpi = dpi;
  }

  public static IDSignDocOption eletronicIdentityCart() {
    return new IDSignDocOption(1.6, 300);
  }

  public static IDSignDocOption papaerIdentityCart() {
    return new IDSignDocOption(1.36, 400);
  }
}
