package app.concurrent;

/**
 * Options a caller hands to an ExecutorProvider; the default provider reads none of them.
 */
public class ExecutorConfig {
}
