/*
 * Source side of the chain: a stage that forwards its output to the inputs added to it.
 */
package app.beauty.core.filter.gl;

/**
 * 向目标输出
 */
public interface FilterPipe {
    void addTarget(FilterInput target);
}
