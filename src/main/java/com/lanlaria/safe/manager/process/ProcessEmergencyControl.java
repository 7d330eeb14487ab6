package com.lanlaria.safe.manager.process;

/**
 * An interface for striping stdout and stderr from a process
 */
public abstract interface ProcessEmergencyControl {

    /**
     * strip the data stream
     */
    void dataAvailable( int pseudoID, String data );


    /**
     * strip the error stream
     */
    void errorAvailable( int pseudoID, String error );

} // interface ProcessEmergencyControl
