// Starts every stand-in of this folder; the service's settings point at these ports.
require('./s3').start();
require('./scheduler').start();
require('./medicine').start();
require('./lambda').start();
require('./messaging').start();
require('./video').start();
require('./vendor').start();
