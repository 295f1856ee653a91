/*
 * Callback pair for adding or replacing a bitmap at a list position.
 */
package com.galritro.doznut;

import android.graphics.Bitmap;

public interface DoznutInterface {
    void addImage(int position, Bitmap bitmap);
    void changeImage(int position, Bitmap bitmap);
}
