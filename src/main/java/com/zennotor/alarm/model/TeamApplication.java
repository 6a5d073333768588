/*
 * Holds one join request as a mutable record. The constructor starts it as PENDING, stamps the
 * current time as its submission time, sets the review time to zero and leaves the final team
 * unset. Setters let reviewing or loading code change every field except the id. No method checks
 * status transitions or keeps status, review time and final team in step, so callers must update
 * them together.
 */
package com.zennotor.alarm.model;

/**
 * One player's request to join a team. Only id stays fixed after construction.
 */
public class TeamApplication {

    private final String id;
    private String playerName;
    private String targetTeamId;
    private ApplicationStatus status;
    private long submittedAt;
    private long reviewedAt;
    private String finalTeamId;

    public TeamApplication(String id, String playerName, String targetTeamId) {
        this.id = id;
        this.playerName = playerName;
        this.targetTeamId = targetTeamId;
        this.status = ApplicationStatus.PENDING;
        // Epoch milliseconds, taken when the application is created; loading sets the stored value.
        this.submittedAt = System.currentTimeMillis();
        // Zero until a setter stores a review time; nothing here ties it to a status change.
        this.reviewedAt = 0;
        // Left null at construction and kept apart from targetTeamId, which holds the team the
        // player asked for.
        this.finalTeamId = null;
    }

    public String getId() {
        return id;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public String getTargetTeamId() {
        return targetTeamId;
    }

    public void setTargetTeamId(String targetTeamId) {
        this.targetTeamId = targetTeamId;
    }

    public ApplicationStatus getStatus() {
        return status;
    }

    public void setStatus(ApplicationStatus status) {
        this.status = status;
    }

    public long getSubmittedAt() {
        return submittedAt;
    }

    public void setSubmittedAt(long submittedAt) {
        this.submittedAt = submittedAt;
    }

    public long getReviewedAt() {
        return reviewedAt;
    }

    public void setReviewedAt(long reviewedAt) {
        this.reviewedAt = reviewedAt;
    }

    public String getFinalTeamId() {
        return finalTeamId;
    }

    public void setFinalTeamId(String finalTeamId) {
        this.finalTeamId = finalTeamId;
    }
}
