/*
 * Enumerates the review states a team application can be in.
 */
package com.zennotor.alarm.model;

public enum ApplicationStatus {
    PENDING,
    ACCEPTED,
    REJECTED,
    REASSIGNED
}
