/*
 * Stand-in for the outside Bloom filter library that no reachable registry serves: only the
 * members MessageHandler calls, handing the work on to Guava's Bloom filter.
 */
package com.skjegstad.utils;

import java.nio.charset.StandardCharsets;

import com.google.common.hash.Funnel;

public class BloomFilter<E> {

	private final com.google.common.hash.BloomFilter<E> filter;

	public BloomFilter(double falsePositiveProbability, int expectedNumberOfElements) {
		Funnel<E> funnel = (element, into) -> into.putString(element.toString(), StandardCharsets.UTF_8);
		filter = com.google.common.hash.BloomFilter.create(funnel, expectedNumberOfElements, falsePositiveProbability);
	}

	public void add(E element) {
		filter.put(element);
	}

	public boolean contains(E element) {
		return filter.mightContain(element);
	}
}
