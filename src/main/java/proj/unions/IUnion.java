package proj.unions;

/**
 * Marks the bridge between the game (C++ side) and the platform union (CPPManager); nothing
 * calls through it.
 */
public interface IUnion {
}
