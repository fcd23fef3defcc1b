package com.dalretec.jdbc.db2.drda.datatypes;

//######################################################################
/**
 * Marker interface.
 *
 *******************************************************************/

public interface ClobMarker
    {
    }
