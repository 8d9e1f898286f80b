/*
 * Bumper kinds whose toString gives the exact text sent as the bumper_type upload part.
 */
package com.melnetor.inteliscope.network.remote.data;

public enum BumperType {
	REGULAR, SEEK;
	
	@Override
    public String toString() {
        switch(this) {
            case REGULAR: return "Regular";
            case SEEK: return "Seek";
            default: return super.toString();
        }
    }
}
