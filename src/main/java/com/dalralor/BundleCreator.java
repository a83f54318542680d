/*
 * Wraps an Android Bundle so string and byte-array values can be added one call at a time and the
 * filled Bundle taken out.
 */
package com.dalralor;

import android.os.Bundle;

public class BundleCreator {
  private Bundle params;

  public BundleCreator() {
    params = new Bundle();
  }

  static BundleCreator create() {
    return new BundleCreator();
  }

  /**
   * Returns the held Bundle itself, so later puts change it too.
   */
  public Bundle getBundle() {
    return params;
  }

  public void putString(String key, String value) {
    params.putString(key, value);
  }

  public void putByteArray(String key, byte[] value) {
    params.putByteArray(key, value);
  }

}
