! Resources of QUARAREL.IngestValidate: KEY = value, one a line.
PROCESS_NAME = ingest_validate
DB_TYPE = MSSQL
DB_SERVER = localhost
DB_NAME = ingest
INGEST_LOG_DIR = /tmp/ingest_logs
! NONE, DIAG, INFO, WARN, ERROR or FATAL; anything else reports all
MSG_RPT_LVL = INFO
FITS_VERIFY_APPNAME = fitsverify
! e or s: passed to fitsverify as -e or -s; anything else: no level flag
FITS_VERIFY_LEVEL = e

! Archive class SCI: FITS files, FITS-verified.
ARCHIVE_TYPE.SCI = FITS
METHOD.SCI = FITS
! Archive class AUX with file extension txt: text files, not verified.
EXTENSION_TYPE.AUXtxt = TEXT
METHOD.AUXtxt = NONE
