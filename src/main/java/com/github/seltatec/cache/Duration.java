package com.github.seltatec.cache;

import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A length of time in a unit, bound from properties as duration and unit.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Duration {

	private long duration;
	private TimeUnit unit;

}
