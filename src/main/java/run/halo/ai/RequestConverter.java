package run.halo.ai;

/**
 * Turns a request of ours, with its settings, into one provider's request body.
 */
public interface RequestConverter<S, C, T> {

    /**
     * S is our request, C the provider's settings and T the body sent. The tests pass a null C.
     */
    T convert(S source, C config);
}
