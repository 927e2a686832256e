/*
 * Single-method contract that turns one input into one result.
 */
package top.elvavia.utils.transformation;

public interface Transformation<T, R> {
    R function(T t);
}
