/*
 * Carries an event kind from Type plus an optional message, set after construction.
 */
package com.valvizo.sismografo;

public class ServiceArgs
{
    public enum Type {
        calibrating,
        calibrated,
        gettingHistory,
        alarmRaised,
        writeLog,
        updateStatus
    }
    public Type type;
    public String message;
    public ServiceArgs(Type t)
    {
        type = t;
    }
}
