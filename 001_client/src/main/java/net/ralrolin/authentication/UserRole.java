package net.ralrolin.authentication;

/**
 * The roles a user can have, each known by its id.
 */
public enum UserRole {
	ADMIN(1), ANONYMOUS(2), NORMAL(3), TEST(4);

	private final int _id;

	private UserRole(int id) {
		_id = id;
	}

	public int getId() {
		return _id;
	}
}
