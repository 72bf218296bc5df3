package tellarix.path;
