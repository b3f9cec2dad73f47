/* Looks up the message of an error code made by mk_errinfo. */
const char *err_message(int code);
