package proguard.zenlevex.le;

/**
 * Gives a device's advertised name.
 */
public interface NameProvider {
    String getName();
}
