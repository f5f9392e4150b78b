/*
 * Maps five file formats to int codes that come from ACMEJNI getters rather than from declaration
 * order. Loading the class calls all five getters, and each constructor sets swigNext to one past
 * its value. Because the codes need not equal array indexes, swigToEnum may use the linear scan
 * instead of the direct lookup.
 */
package com.gardenor.blitz;

public final class FileFormats {
  public final static FileFormats kFileFormatWavFile = new FileFormats("kFileFormatWavFile", ACMEJNI.kFileFormatWavFile_get());
  public final static FileFormats kFileFormatPcm16kHzFile = new FileFormats("kFileFormatPcm16kHzFile", ACMEJNI.kFileFormatPcm16kHzFile_get());
  public final static FileFormats kFileFormatPcm8kHzFile = new FileFormats("kFileFormatPcm8kHzFile", ACMEJNI.kFileFormatPcm8kHzFile_get());
  public final static FileFormats kFileFormatPcm32kHzFile = new FileFormats("kFileFormatPcm32kHzFile", ACMEJNI.kFileFormatPcm32kHzFile_get());
  public final static FileFormats kFileFormatMp3File = new FileFormats("kFileFormatMp3File", ACMEJNI.kFileFormatMp3File_get());

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static FileFormats swigToEnum(int swigValue) {
    // The direct lookup is used only when a code equals its index. For example, if the WAV code
    // were 7, then swigToEnum(7) fails the bounds check against a length of 5, and the scan finds
    // kFileFormatWavFile at index 0.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + FileFormats.class + " with value " + swigValue);
  }

  private FileFormats(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  /**
   * This is the constructor used by every constant here, so swigValue holds whatever the native
   * getter returned.
   */
  private FileFormats(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private FileFormats(String swigName, FileFormats swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static FileFormats[] swigValues = { kFileFormatWavFile, kFileFormatPcm16kHzFile, kFileFormatPcm8kHzFile, kFileFormatPcm32kHzFile, kFileFormatMp3File };
  private static int swigNext;
  private final int swigValue;
  private final String swigName;
}
