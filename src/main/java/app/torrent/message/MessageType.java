/*
 * Lists the peer message kinds. Each constant's ordinal is its wire id, from choke = 0 to port =
 * 9, then sendRSAKey = 10 and sendSymmetricKey = 11. Reordering the constants changes the ids both
 * written and read.
 */
package app.torrent.message;

public enum MessageType {
	choke,
	unchoke,
	interested,
	notInterested,
	have,
	bitfield,
	request,
	piece,
	cancel,
	port,

	sendRSAKey,
	sendSymmetricKey,

	;
}
