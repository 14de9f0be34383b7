/*
 * Subclass of the AndroidX FileProvider that adds no behaviour of its own.
 */
package com.telsafen.android.ui;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {

    public GenericFileProvider() {
        super();
    }

}
