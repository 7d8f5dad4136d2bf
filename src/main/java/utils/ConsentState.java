package utils;

/**
 * Whether the user's ad consent was obtained (or is not required) in this process.
 */
public class ConsentState {
    public static volatile boolean obtained = false;
}
