/*
 * Reloads one watched source (a port's license files, an options file) on a fixed interval of
 * seconds. The owner loads the source itself when it registers the watch, so the first reload is
 * due one interval after the time given to the constructor. run is called on every reader cycle
 * with that cycle's time.
 */
package project.logreader.venturis;

import java.time.LocalDateTime;
import java.util.function.Consumer;

public class FileWatch<T> {
	private final T watched;
	private final int intervalSeconds;
	private final Consumer<T> loader;
	private LocalDateTime lastLoad;

	public FileWatch(T watched, int intervalSeconds, Consumer<T> loader, LocalDateTime loadedAt) {
		this.watched = watched;
		this.intervalSeconds = intervalSeconds;
		this.loader = loader;
		this.lastLoad = loadedAt;
	}

	/**
	 * For example, with an interval of 60 and a last load at 10:00:00, a run at 10:00:59 does
	 * nothing and a run at 10:01:00 reloads.
	 */
	public void run(LocalDateTime now) {
		if (!now.isBefore(lastLoad.plusSeconds(intervalSeconds))) {
			loader.accept(watched);
			lastLoad = now;
		}
	}
}
