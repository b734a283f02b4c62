// Stand-in for the photo editor SDK's MegaPixels: the ordinal is the megapixel limit.
package com.aviary.android.feather.headless.utils;

public enum MegaPixels { Mp0, Mp1, Mp2, Mp3, Mp4, Mp5 }
