package com.belronor.storielle_demo;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Host's part, not app code: Robolectric 4.18.1's legacy graphics has no ImageDecoder.nCreate for
 * a file descriptor with a length, the form SDK 35 calls when an ImageView shows a file: Uri, so
 * every setImageURI of a picture would fail. This reads the file through Robolectric's own stream
 * decoder.
 * Registered in robolectric.properties.
 */
@Implements(ImageDecoder.class)
public class ShadowImageDecoderFile extends ShadowImageDecoder {

	@Implementation
	protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
			ImageDecoder.Source src) {
		return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[8192], src);
	}
}
