/*
 * Immutable progress snapshot for runtime installation, created only through four factory methods,
 * two of which validate their arguments. indeterminate, percent and message derive display values
 * from the fields. Only the copying stage carries byte counts, so it alone has a measurable
 * percentage.
 */
package com.evneza.app;

final class RuntimeInstallProgress {
  enum Stage { COPYING, EXTRACTING, CHECKING, STARTING }

  /**
   * Fields a stage does not use are zero: checking and starting set all four numbers to 0, and
   * extracting sets both byte counts to 0.
   */
  final Stage stage;
  final int archiveNumber;
  final int archiveCount;
  final long copiedBytes;
  final long totalBytes;

  private RuntimeInstallProgress(Stage stage, int archiveNumber, int archiveCount,
      long copiedBytes, long totalBytes) {
    this.stage = stage;
    this.archiveNumber = archiveNumber;
    this.archiveCount = archiveCount;
    this.copiedBytes = copiedBytes;
    this.totalBytes = totalBytes;
  }

  /**
   * Requires archiveNumber from 1 to archiveCount and copiedBytes from 0 to a positive totalBytes,
   * so percent never divides by zero and stays between 0 and 100.
   */
  static RuntimeInstallProgress copying(int archiveNumber, int archiveCount,
      long copiedBytes, long totalBytes) {
    if (archiveNumber < 1 || archiveNumber > archiveCount || totalBytes <= 0 ||
        copiedBytes < 0 || copiedBytes > totalBytes) {
      throw new IllegalArgumentException("Invalid runtime copy progress");
    }
    return new RuntimeInstallProgress(Stage.COPYING, archiveNumber,
        archiveCount, copiedBytes, totalBytes);
  }

  static RuntimeInstallProgress extracting(int archiveNumber, int archiveCount) {
    if (archiveNumber < 1 || archiveNumber > archiveCount) {
      throw new IllegalArgumentException("Invalid runtime archive progress");
    }
    return new RuntimeInstallProgress(Stage.EXTRACTING, archiveNumber,
        archiveCount, 0, 0);
  }

  static RuntimeInstallProgress checking() {
    return new RuntimeInstallProgress(Stage.CHECKING, 0, 0, 0, 0);
  }

  static RuntimeInstallProgress starting() {
    return new RuntimeInstallProgress(Stage.STARTING, 0, 0, 0, 0);
  }

  boolean indeterminate() {
    return stage != Stage.COPYING;
  }

  int percent() {
    if (indeterminate()) return 0;
    // Truncates toward zero: 1,500 of 4,000 bytes gives 37.5, reported as 37.
    return (int) (copiedBytes * 100.0 / totalBytes);
  }

  /**
   * The copying and extracting labels include the archive position as number/count, such as 2/3.
   */
  String message() {
    switch (stage) {
      case COPYING:
        return "准备本地资源（" + archiveNumber + "/" + archiveCount + "）";
      case EXTRACTING:
        return "解压本地资源（" + archiveNumber + "/" + archiveCount + "）";
      case CHECKING:
        return "检查运行环境";
      case STARTING:
        return "正在启动…";
    }
    // Every current Stage constant returns above, but Java still requires a statement after a
    // switch that is not treated as exhaustive.
    throw new IllegalStateException("Unknown runtime installation stage");
  }
}
