package com.ea.nimble;

/**
 * An error that Nimble hands to callbacks: a code, a message and an optional cause.
 */
public class Error extends Exception
{
    public enum Code
    {
        UNKNOWN
    }

    private final Enum<?> m_code;

    public Error(Code code, String message)
    {
        this(code, message, null);
    }

    public Error(Code code, String message, Throwable cause)
    {
        this((Enum<?>) code, message, cause);
    }

    /**
     * For subclasses with codes of their own.
     */
    protected Error(Enum<?> code, String message, Throwable cause)
    {
        super(message, cause);
        m_code = code;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " " + m_code + ": " + getMessage();
    }
}
