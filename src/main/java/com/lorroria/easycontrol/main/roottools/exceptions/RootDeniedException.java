package com.lorroria.easycontrol.main.roottools.exceptions;

/**
 * This exception will be thrown when root access has been denied
 */
public class RootDeniedException extends Exception {
    /**
     * Fixed serial id keeps serialized instances readable across builds of this class.
     */
    private static final long serialVersionUID = -8713947214162841310L;

    public RootDeniedException(String msg)
    {
        super(msg);
    }
}
