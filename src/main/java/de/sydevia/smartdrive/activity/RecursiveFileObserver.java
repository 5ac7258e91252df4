package de.sydevia.smartdrive.activity;

/**
 * Type of SmartDrive's unused file observer field; nothing creates one.
 */
public class RecursiveFileObserver
{
}
