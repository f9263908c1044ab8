/*
 * Counts exceptions by class and merges such counts. addException keys each exception by the class
 * of its root cause and adds one, while addStatistic adds a whole item's count to its class.
 * accept, getResults and getResultsStream expose one Item per class in HashMap order.
 * asStreamOfUniqueItems folds several item streams through a fresh instance, so each class appears
 * once with its summed count.
 */
package com.jalvelio.backup.statistics;

import com.google.common.base.Throwables;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ProcessedExceptionStatistics
{
	public interface Visitor
	{
		void visit(Item item);
	}

	/**
	 * Read-only view of one exception class and its count, created only inside this class.
	 */
	public static class Item
	{
		private final Map.Entry<Class<? extends Throwable>, Integer> statistic;

		public Class<? extends Throwable> getExceptionClass()
		{
			return statistic.getKey();
		}

		public Integer getOccurrenceCount()
		{
			return statistic.getValue();
		}

		private Item(Map.Entry<Class<? extends Throwable>, Integer> originator)
		{
			this.statistic = originator;
		}
	}

	private final Map<Class<? extends Throwable>, Integer> classExceptionMap = new HashMap<>();

	public void addStatistic(Item statistic)
	{
		Class<? extends Throwable> exceptionKey = statistic.getExceptionClass();
		classExceptionMap.put(exceptionKey,
				classExceptionMap.getOrDefault(exceptionKey, 0) + statistic.getOccurrenceCount());
	}

	public void addException(Exception e)
	{
		// An exception wrapping an IOException counts toward IOException, not toward the wrapper;
		// an exception with no cause counts as itself.
		Class<? extends Throwable> exceptionKey = Throwables.getRootCause(e).getClass();
		classExceptionMap.put(exceptionKey, classExceptionMap.getOrDefault(exceptionKey, 0) + 1);
	}

	public void accept(Visitor visitor)
	{
		classExceptionMap.entrySet()
				.stream()
				.map(entry -> new Item(entry))
				.forEach(visitor::visit);
	}

	/**
	 * Two items for the same class with counts 2 and 3 come out as one item with count 5.
	 */
	@SafeVarargs
	static Stream<Item> asStreamOfUniqueItems(Stream<Item>... processExceptionList)
	{
		ProcessedExceptionStatistics processedExceptionStatistics = new ProcessedExceptionStatistics();
		Arrays.stream(processExceptionList)
				.flatMap(Function.identity())
				.forEach(processedExceptionStatistics::addStatistic);
		return processedExceptionStatistics.getResultsStream();
	}

	public Stream<Item> getResultsStream()
	{
		return classExceptionMap.entrySet()
				.stream()
				.map(entry -> new Item(entry));
	}

	public List<Item> getResults()
	{
		return classExceptionMap.entrySet()
				.stream()
				.map(entry -> new Item(entry))
				.collect(Collectors.toList());
	}

	/**
	 * Returns 0 when nothing was recorded.
	 */
	public int getTotalErrorCount()
	{
		return classExceptionMap.entrySet()
				.stream()
				.mapToInt(Map.Entry::getValue)
				.sum();
	}
}
