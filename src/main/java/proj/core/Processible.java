package proj.core;

/**
 * A task that a ThreadPool worker runs.
 */
public interface Processible {

	void process();
}
