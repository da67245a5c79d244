package l;

/** Stand-in for appcompat's list popup resize runnable (R8 name): the task TouchHandler posts and removes. */
public interface c2_2 extends Runnable {
}
