// Stand-in for the add-on class org.vaadin.data.spring.OffsetBasedPageRequest: a Spring Data Pageable made from a Vaadin grid query's offset and limit; written for this project.
package org.vaadin.data.spring;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.provider.QuerySortOrder;
import com.vaadin.flow.data.provider.SortDirection;

/**
 * Pageable whose offset is any row number (not a multiple of the page size): the rows a lazy grid asks for, with
 * the query's sort orders as the Sort.
 */
public class OffsetBasedPageRequest implements Pageable, Serializable {

	private static final long serialVersionUID = 1L;

	private final long offset;
	private final int limit;
	private final Sort sort;

	public OffsetBasedPageRequest(Query<?, ?> query) {
		this(query.getOffset(), query.getLimit(), toSort(query.getSortOrders()));
	}

	public OffsetBasedPageRequest(long offset, int limit, Sort sort) {
		if (offset < 0) {
			throw new IllegalArgumentException("Offset must not be negative");
		}
		if (limit < 1) {
			throw new IllegalArgumentException("Limit must be at least 1");
		}
		this.offset = offset;
		this.limit = limit;
		this.sort = sort == null ? Sort.unsorted() : sort;
	}

	private static Sort toSort(List<QuerySortOrder> orders) {
		if (orders == null || orders.isEmpty()) {
			return Sort.unsorted();
		}
		List<Sort.Order> list = new ArrayList<>();
		for (QuerySortOrder o : orders) {
			list.add(o.getDirection() == SortDirection.DESCENDING ? Sort.Order.desc(o.getSorted())
					: Sort.Order.asc(o.getSorted()));
		}
		return Sort.by(list);
	}

	@Override
	public int getPageNumber() {
		return (int) (offset / limit);
	}

	@Override
	public int getPageSize() {
		return limit;
	}

	@Override
	public long getOffset() {
		return offset;
	}

	@Override
	public Sort getSort() {
		return sort;
	}

	@Override
	public Pageable next() {
		return new OffsetBasedPageRequest(offset + limit, limit, sort);
	}

	@Override
	public Pageable previousOrFirst() {
		return hasPrevious() ? new OffsetBasedPageRequest(Math.max(0, offset - limit), limit, sort) : first();
	}

	@Override
	public Pageable first() {
		return new OffsetBasedPageRequest(0, limit, sort);
	}

	@Override
	public Pageable withPage(int pageNumber) {
		return new OffsetBasedPageRequest((long) pageNumber * limit, limit, sort);
	}

	@Override
	public boolean hasPrevious() {
		return offset >= limit;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof OffsetBasedPageRequest other)) {
			return false;
		}
		return offset == other.offset && limit == other.limit && sort.equals(other.sort);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(offset, limit, sort);
	}

	@Override
	public String toString() {
		return "OffsetBasedPageRequest[offset=" + offset + ", limit=" + limit + ", sort=" + sort + "]";
	}
}
