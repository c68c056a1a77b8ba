package com.transsion.hippo.base.rule;

/**
 * @param <S> type of the value the rules are checked against.
 * @param <D> result type of {@link #fire}.
 */
public interface RuleRouter<S, D> {

    boolean condition(String condition, S value);

    boolean action(String action, S value);

    D fire(S value);

}
