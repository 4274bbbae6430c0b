/*
 * Wraps the settings store built by AppContext and gives a blank string as the value for a missing
 * setting.
 */
package app.quateza;

import r1.SettingsStore;

/**
 * The app's settings store, with the value that a missing setting reads as.
 */
public class SettingsHolder {
   private final SettingsStore store;

   public SettingsHolder(SettingsStore store) {
      this.store = store;
   }

   public SettingsStore getStore() {
      return this.store;
   }

   /**
    * A missing setting reads as blank, so the reader's own default applies.
    */
   public String getDefaultValue() {
      return "";
   }
}
