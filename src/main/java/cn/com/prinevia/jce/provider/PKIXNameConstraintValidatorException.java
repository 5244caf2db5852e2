package cn.com.prinevia.jce.provider;

/**
 * Exception thrown when a name is excluded or is not included in a name space.
 */
public class PKIXNameConstraintValidatorException
    extends Exception
{
    /**
     * Base constructor.
     * @param msg message describing the exception.
     */
    public PKIXNameConstraintValidatorException(String msg)
    {
        // Checked exception, so callers must catch or declare it.
        super(msg);
    }
}
