/**
 * Holds build metadata as compile-time constants: Maven coordinates, release string,
 * source-control revision details and build timestamps, with a private constructor so the class
 * cannot be instantiated.
 */
public final class Version {
  public static final String MAVEN_GROUP = "hr.fer.grading";
  public static final String MAVEN_NAME = "moodle-grading";
  public static final String VERSION = "0.10.0";
  public static final int GIT_REVISION = 40;
  public static final String GIT_SHA = "f75411f18daebd9b3b488b5be09a3d98273b476f";
  public static final String GIT_DATE = "2022-06-07T10:35:10Z";
  public static final String GIT_BRANCH = "master";
  public static final String BUILD_DATE = "2022-06-07T20:32:41Z";
  public static final long BUILD_UNIX_TIME = 1654633961765L;
  public static final int DIRTY = 0;

  private Version() {
    // utility class
  }
}
