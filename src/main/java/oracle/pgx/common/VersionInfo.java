/*
 * Plain holder of four build descriptors, set by the four-argument constructor. The empty
 * constructor leaves all four null, and toString prints each of them as null.
 */
package oracle.pgx.common;

/**
 * Version and build details of the engine.
 */
public class VersionInfo {

    private String releaseVersion;
    private String buildDate;
    private String buildType;
    private String commitId;

    public VersionInfo() {
    }

    public VersionInfo(String releaseVersion, String buildDate, String buildType, String commitId) {
        this.releaseVersion = releaseVersion;
        this.buildDate = buildDate;
        this.buildType = buildType;
        this.commitId = commitId;
    }

    public String getReleaseVersion() {
        return releaseVersion;
    }

    public String getBuildDate() {
        return buildDate;
    }

    public String getBuildType() {
        return buildType;
    }

    public String getCommitId() {
        return commitId;
    }

    @Override
    public String toString() {
        // For release 1.0, build date d, type t and commit c this gives "1.0 (built d, t, commit
        // c)".
        return releaseVersion + " (built " + buildDate + ", " + buildType + ", commit " + commitId + ")";
    }
}
