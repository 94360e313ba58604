/*
 * Progress renderer that shows billboard images while a wizard action runs. At build time each
 * configured image path is resolved and packaged as a resource under a key made from the owning
 * bean's id and the image index, plus per-locale variants when localized images are on. At run
 * time getImageResource looks up the same key, trying a localized variant first.
 * getProgressRendererImpl maps the UI mode to an implementation class, loaded on first use and
 * cached in static fields; the remaining alignment, background, visibility and display-mode
 * members are plain properties.
 */
package com.bellano.ishield;

import com.installshield.util.LocaleUtils;
import com.installshield.wizard.ProgressRenderer;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

public class GSBillboardProgressRenderer extends ProgressRenderer {

  /**
   * Vertical and horizontal constants share the values 1 to 3, so a value's meaning depends on
   * which setter receives it.
   */
  public final static int ALIGN_TOP    = 1;
  public final static int ALIGN_MIDDLE = 2;
  public final static int ALIGN_BOTTOM = 3;

  public final static int ALIGN_LEFT   = 1;
  public final static int ALIGN_CENTER = 2;
  public final static int ALIGN_RIGHT  = 3;

  public final static int MODE_PANEL      = 1;
  public final static int MODE_FULLSCREEN = 2;

  /**
   * The array index is part of each image's resource key, so reordering images changes their keys.
   */
  private String[] images = new String[0];
  private int halign = ALIGN_CENTER;
  private int valign = ALIGN_MIDDLE;
  private String imageBackground = "";
  private String fullScreenBackground = "";
  private boolean imageBorderVisible = true;
  private boolean progressVisible = true;
  private boolean statusVisible = true;
  private boolean detailVisible = true;
  private int displayMode = MODE_PANEL;
  private boolean includeLocalizedImages = false;
  
  /**
   * Loaded on the first request for a UI mode and shared by every instance afterwards.
   */
  static Class awtImplClass;
  static Class swingImplClass;
  static Class standardConsoleImplClass;
  static Class defaultConsoleImplClass;


  /**
   * For each image, a missing file is logged as an error, but putResource is still called with its
   * absolute path. An IOException for one image is logged as a warning and the loop moves on to
   * the next image.
   */
  public void build(WizardBuilderSupport support) {
    super.build(support);

    for (int i = 0; i < images.length; i++) {
      try {
        String key = getImageKey(i);
        File f = new File(resolveString(images[i], "images[" + i + "]", support));

        if (!f.exists()) {
          support.logEvent(getRunnableWizardBean(), "err", 
            "Billboard image file for wizard action " + getRunnableWizardBean().getBeanId() + " doesn't exist: " + f.getAbsolutePath());
        }

        support.putResource(f.getAbsolutePath(), key);

        if (getIncludeLocalizedImages()) {
          // Level 3 builds both the file name and the key from language, country and variant, so
          // run-time lookups at that level find the same name; a failure for one locale is only a
          // warning.
          for (int j = 0; j < support.getSelectedLocales().length; j++) {
            Locale locale = support.getSelectedLocales()[j];

            try {
              // 3 = language, country and variant
              f = new File(LocaleUtils.createLocalizedFileName(resolveString(images[i], "images[" + i + "]", support), locale, 3));
              support.putResource(f.getAbsolutePath(), LocaleUtils.createLocalizedFileName(key, locale, 3));
            }
            catch (IOException e) {
              support.logEvent(this, "wrn", "Error building localized billboard image: " + e);
            }
          }
        }
      }
      catch (IOException e) {
        support.logEvent(this, "wrn", "Error building billboard image: " + e);
      }
    }
  }

  /**
   * Turns a checked ClassNotFoundException into an unchecked NoClassDefFoundError, so callers such
   * as getProgressRendererImpl need no throws clause.
   */
  static Class loadClassByName(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public int getDisplayMode() {
    return displayMode;
  }

  public String getFullScreenBackground() {
    return fullScreenBackground;
  }

  public String getImageBackground() {
    return imageBackground;
  }

  public int getImageHAlign() {
    return halign;
  }

  /**
   * Example: bean id "bb1" and index 2 give the key "bb1/img2".
   */
  protected String getImageKey(int idx) {
    return  getRunnableWizardBean().getBeanId() + "/img" + idx;
  }

  /**
   * Tries a localized variant only when localized images are enabled, and falls back to the plain
   * key when none is found. An IOException on the plain lookup leaves the result null.
   */
  protected URL getImageResource(int idx) {
    String key = getImageKey(idx);
    URL resource = null;

    if (getIncludeLocalizedImages()) {
      resource = getLocalizedImage(key);
    }

    if (resource == null) {
      try {
        resource = getRunnableWizardBean().getWizard().getResource(key);
      }
      catch (IOException e) {
      }
    }

    return resource;
  }

  public int getImageVAlign() {
    return valign;
  }

  public String[] getImages() {
    return images;
  }

  public boolean getIncludeLocalizedImages() {
    return includeLocalizedImages;
  }
 
  // Tries language+country+variant, then language+country, then language alone,
  // moving on only when building the localized name fails.
  private URL getLocalizedImage(String key) {
    // An IOException from getResource also falls through to the next shorter name, because each
    // name and its lookup share one try block.
    try {
      String varKey = LocaleUtils.createLocalizedFileName(key, Locale.getDefault(), 3);
      return getRunnableWizardBean().getWizard().getResource(varKey);
    }
    catch (IOException e) {
      try {
        String ctKey = LocaleUtils.createLocalizedFileName(key, Locale.getDefault(), 2);
        return getRunnableWizardBean().getWizard().getResource(ctKey);
      }
      catch (IOException e2) {
        try {
          String cKey = LocaleUtils.createLocalizedFileName(key, Locale.getDefault(), 1);
          return getRunnableWizardBean().getWizard().getResource(cKey);
        }
        catch (IOException e3) {
          return null;
        }
      }
    }
  }

  /**
   * "awt" and "swing" get the billboard implementations. "console" gets the standard renderer when
   * progress is visible, or the default one when only status is visible. Null is returned when
   * neither is visible, and for any other mode.
   */
  public Class getProgressRendererImpl(String uiMode) {
    if (uiMode.equals("awt")) {
       return awtImplClass==null ? (awtImplClass=loadClassByName("com.bellano.ishield.GSBillboardProgressRendererAWTImpl")) : awtImplClass;
    }
    else if (uiMode.equals("swing")) {
      return swingImplClass==null ? (swingImplClass=loadClassByName("com.bellano.ishield.GSBillboardProgressRendererSwingImpl")) : swingImplClass;
    }
    else if (uiMode.equals("console")) {
      if (progressVisible) {
        return standardConsoleImplClass==null ? (standardConsoleImplClass=loadClassByName("com.installshield.wizardx.progress.StandardProgressRendererConsoleImpl")) : standardConsoleImplClass;
      }
      else if (statusVisible) {
        return defaultConsoleImplClass==null ? (defaultConsoleImplClass=loadClassByName("com.installshield.wizard.console.DefaultProgressRendererConsoleImpl")) : defaultConsoleImplClass;
      }
    }

    return null;
  }

  public boolean isDetailVisible() {
    return detailVisible;
  }

  public boolean isImageBorderVisible() {
    return imageBorderVisible;
  }

  public boolean isProgressVisible() {
    return progressVisible;
  }

  public boolean isStatusVisible() {
    return statusVisible;
  }
  

  public void setDetailVisible(boolean flag) {
    this.detailVisible = flag;
  }

  public void setDisplayMode(int i) {
    this.displayMode = i;
  }

  public void setFullScreenBackground(String file) {
    this.fullScreenBackground = file;
  }

  public void setImageBackground(String file) {
    this.imageBackground = file;
  }

  public void setImageBorderVisible(boolean flag) {
    this.imageBorderVisible = flag;
  }

  public void setImageHAlign(int i) {
    this.halign = i;
  }

  public void setImageVAlign(int i) {
    this.valign = i;
  }

  public void setImages(String[] images) {
    this.images = images;
  }

  public void setIncludeLocalizedImages(boolean flag) {
    this.includeLocalizedImages = flag;
  }

  public void setProgressVisible(boolean flag) {
    this.progressVisible = flag;
  }

  public void setStatusVisible(boolean flag) {
    this.statusVisible = flag;
  }


  /**
   * Behaves exactly like loadClassByName: it loads by name and rethrows a missing class as
   * NoClassDefFoundError.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  

}
